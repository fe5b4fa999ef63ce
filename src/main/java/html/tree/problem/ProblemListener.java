package html.tree.problem;

import html.tree.HtmlNode;
import html.tree.condition.NodeCondition;

/**
 * Receives reports about html nodes: errors, questionable markup, condition edits and user-defined
 * changes.
 */
public interface ProblemListener {

  /**
   * html 에러가 발견된 경우 호출된다.
   *
   * @param target 문제가 있었던 노드.
   * @param type 문제의 종류.
   */
  void fireHtmlError(boolean onBody, HtmlNode target, ProblemType type);

  /**
   * condition node수정 및 추가를 위한 callback.
   *
   * @param target 수정될 노드 이다.
   */
  void fireConditionModification(NodeCondition condition, HtmlNode target);

  /**
   * error까진 아니지만 부적절한 html코드.
   */
  void fireUglyHtml(boolean onBody, HtmlNode target, ProblemType type);

  /**
   * 유저가 정의한 수정이 적용된 경우 발생한다.
   *
   * @param target 변경된 노드.
   */
  void fireUserDefinedModification(boolean onBody, HtmlNode target, ProblemType type);
}
