/*
 * Matches a node that has an attribute with the configured name; a null node never matches.
 */
package html.tree.condition;

import html.tree.HtmlNode;

public class AttributeExistsCondition implements NodeCondition {

  private String attributeName;

  public AttributeExistsCondition(String name) {
    attributeName = name;
  }

  /** 특정속성명이 있는경우 만족됨 */
  @Override
  public boolean satisfy(HtmlNode node) {
    if (node == null) {
      return false; // error return
    }
    // The name is lowered before the lookup, so "HREF" finds a key stored as "href".
    return node.getAttributes().containsKey(attributeName.toLowerCase());
  }
}
