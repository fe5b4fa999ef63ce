/*
 * Kinds of HTML problems that are passed to the ProblemListener callbacks.
 */
package html.tree.problem;

public enum ProblemType {
  FatalTagMissing,
  NotAllowedTag,
  RequiredParentMissing,
  UnclosedTag,
  UniqueTagDuplicated,
  Deprecated,
  UnpermittedChild,
  Unknown
}
