// 替身: Crosswalk 的 JavaScript 对话框结果; 替身不运行脚本, 故无成员。
package org.xwalk.core;

/**
 * No methods here; Crosswalk's result offers confirm, confirmWithResult and cancel.
 */
public interface XWalkJavascriptResult {
}
