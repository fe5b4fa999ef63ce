package html.tree;

/**
 * 시작 태그 토큰. content is the tag text as it was read, for example {@code <meta a="b">}.
 */
class StartTagToken implements Token {

  private String content;

  StartTagToken(String content) {
    this.content = content;
  }

  @Override
  public String getContent() {
    return content;
  }
}
