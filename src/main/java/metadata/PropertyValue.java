/*
 * Holds one metadata property, made of its namespace, property name and text content, where
 * content that parses as a URL can be turned into extended data.
 */
package metadata;

import java.net.URL;

public class PropertyValue {

  private Namespace namespace;
  private String property;
  private String content;

  public PropertyValue(Namespace name, String property, String content) {
    this.namespace = name;
    this.property = property;
    this.content = content;
  }

  public String getContent() {
    return content;
  }

  /**
   * content가 url형태인 경우 확장 데이터를 반환한다. url이 아니면 null을 반환한다.
   */
  public ExtendedData getExtendedData()
  {
    // url인경우 확장시킨다.
    try {
      // Text with no valid protocol, such as "hello", makes the URL constructor throw; the catch
      // turns that, or any other failure, into null.
      URL url = new URL(getContent());
      ExtendedData ext = new ExtendedData(url.toString(), true);
      return ext;
    } catch (Exception e) {
      return null;
    }
  }

  public Namespace getNamespace() {
    return namespace;
  }

  public String getProperty() {
    return property;
  }
}
