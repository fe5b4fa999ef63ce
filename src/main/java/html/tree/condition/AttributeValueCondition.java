package html.tree.condition;

import html.tree.HtmlNode;

/**
 * 해당태그에 특정 속성명과, 그 속성에 대한 특정 속성값인 경우 만족되는 조건. {@link NodeCondition}을 구현한다.
 */
public class AttributeValueCondition implements NodeCondition {

  private String attributeName;
  private String expectedValue;
  private boolean caseSensitive;

  public AttributeValueCondition(String name, String value, boolean isCaseSensitive) {
    attributeName = name;
    expectedValue = value;
    caseSensitive = isCaseSensitive;
  }

  /**
   * 특정속성명과, 그 속성에 대한 특정 속성값인 경우 만족됨
   */
  @Override
  public boolean satisfy(HtmlNode node) {
    // A null node, name or expected value never matches, rather than throwing.
    if (node == null || attributeName == null || expectedValue == null) {
      return false; // error return
    }
    boolean ret;
    // If the lookup yields null, both equals and equalsIgnoreCase return false.
    String value = node.getAttributeByName(attributeName);
    if (caseSensitive) {
      ret = expectedValue.equals(value);
    } else {
      ret = expectedValue.equalsIgnoreCase(value);
    }
    return ret;
  }
}
