/*
 * A condition that accepts every node, including null, without inspecting it.
 */
package html.tree.condition;

import html.tree.HtmlNode;

public class AlwaysTrueCondition implements NodeCondition {

  @Override
  public boolean satisfy(HtmlNode node) {
    return true;
  }
}
