/*
 * Pairs a namespace prefix with its schema URI; both are set once in the constructor and
 * afterwards only read through the getters.
 */
package metadata;

public class Namespace {

  private String prefix;
  private String schemaURI;

  public Namespace(String prefix, String schema) {
    this.prefix = prefix;
    schemaURI = schema;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getSchemaURI() {
    return schemaURI;
  }
}
