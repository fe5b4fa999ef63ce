/*
 * Wraps a content string as a Token; getContent returns the string the constructor stored.
 */
package html.tree;

/**
 * 컨텐츠(텍스트) 토큰.
 */
class ContentToken implements Token {

  private String content;

  ContentToken(String content) {
    this.content = content;
  }

  @Override
  public String getContent() {
    return content;
  }
}
