/*
 * Holds one token, either a start tag or a content token depending on the constructor, plus the
 * node it was given as parent; getToken and getContent read whichever token is set, preferring the
 * content token.
 */
package html.tree;

/**
 * 시작 태그 토큰 또는 컨텐츠 토큰 하나를 감싸는 노드.
 */
class TokenNode extends HtmlNode {

  private StartTagToken tagToken;
  private HtmlNode parentNode;
  private ContentToken contentToken;

  public TokenNode(StartTagToken token, HtmlNode parent) {
    super("");
    tagToken = token;
    parentNode = parent;
  }

  public TokenNode(ContentToken token, HtmlNode parent) {
    super("");
    contentToken = token;
    parentNode = parent;
  }

  public String getContent() {
    return contentToken != null ? contentToken.getContent() : tagToken.getContent();
  }

  @Override
  public HtmlNode getParent() {
    return null;
  }

  public Token getToken() {
    return contentToken == null ? tagToken : contentToken;
  }

  @Override
  public boolean removeFromTree() {
    // Removal is handed to the stored parent, keyed by this node's token, so a node built with a
    // null parent throws here.
    parentNode.removeChild(getToken());
    return true;
  }
}
