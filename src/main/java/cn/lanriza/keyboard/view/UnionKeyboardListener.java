/*
 * Callbacks for keyboard lifecycle and editing events; each method receives the keyboard's current
 * text as a single string.
 */
package cn.lanriza.keyboard.view;

/**
 * 安全键盘事件，参数为键盘当前的 getPlaintext()
 */
public interface UnionKeyboardListener {

    void onShow(String text);

    void onDismiss(String text);

    void onConfirm(String text);

    void onDelete(String text);

    void onInput(String text);

    void onInputFull(String text);

    void onClear(String text);
}
