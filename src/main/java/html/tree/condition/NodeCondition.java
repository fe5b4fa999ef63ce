package html.tree.condition;

import html.tree.HtmlNode;

/**
 * 노드가 특정 조건을 만족하는지 판단하기 위한 interface.
 */
public interface NodeCondition {

  /**
   * True when the node meets the condition. Each implementation decides how a null node is
   * handled.
   */
  public boolean satisfy(HtmlNode node);
}
