package html.tree;

/**
 * 토큰 하나. 시작 태그 토큰과 컨텐츠 토큰의 공통 타입.
 */
interface Token {

  String getContent();
}
