package html.tree.condition;

import html.tree.HtmlNode;

public class TagNameCondition implements NodeCondition {

  private String tagName;

  public TagNameCondition(String name) {
    tagName = name;
  }

  /**
   * 노드의 태그명이 대소문자 구분없이 일치하는 경우 만족됨
   */
  @Override
  public boolean satisfy(HtmlNode node) {
    if (node == null) {
      return false; // error return
    }
    boolean ret;
    String name = node.getName();
    // A null tagName yields false. A null node name throws.
    ret = name.equalsIgnoreCase(tagName);
    return ret;
  }
}
