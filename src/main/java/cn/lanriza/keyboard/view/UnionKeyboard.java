/*
 * Shows a keyboard as a dialog anchored to the bottom of the screen. Key presses build a private
 * text buffer, and each change is mirrored into a bound EditText. The constructor reads the view
 * ids and inflates either one number layout or the number, letter and symbol layouts, then wires
 * their buttons to onClick. show() reshuffles the digit labels and may lift the activity content
 * so the bound field stays visible; dismiss() moves it back. onClick routes function keys by id
 * and sends other keys to input(), which schedules a delayed field refresh through the executor
 * and a Handler.
 */
package cn.lanriza.keyboard.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 安全键盘
 * <p>
 * 介绍：支持数字键盘和字符键盘切换，可随机排列数字和字符顺序，可设置键盘高度
 */
public class UnionKeyboard extends Dialog implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Supplies the resources, the window and the display metrics used throughout.
     */
    private Activity activity;
    /**
     * When true, only numberViewGroup is inflated and the other two groups stay null, so getViews
     * and setKeyboardHeight check this flag before touching them.
     */
    private boolean pureNumKeyboard = true;  // 是否是数字安全键盘
    private boolean isCapital = false;  // 字符内容是否为大写
    private boolean isRandomRankNumberButtons = true;  // 是否随机排序数字按钮/文本
    private boolean isRandomRankAlphabetButtons = false;  // 是否随机排序字符按钮/文本
    /**
     * input() refuses further characters once plaintext reaches this length.
     */
    private int maxInputLength = 6;  // 明文最大输入长度
    /**
     * Filled in id order 0 to 9; randomRankButtons permutes only their labels, so each button
     * keeps its id and position.
     */
    private List<Button> numberButtons = new ArrayList<Button>();
    /**
     * Filled in the order of the alphabets array; the shift key rewrites the case of these labels
     * only, not of symbol keys.
     */
    private List<Button> alphabetButtons = new ArrayList<Button>();
    /**
     * The text actually typed; the bound field is only ever given getPlaintext(), which a subclass
     * may mask.
     */
    private String plaintext = "";

    /**
     * Set once by initIds, then used by findViewById in each inflated layout and compared against
     * clicked ids in onClick.
     */
    private int titleTextViewId;
    private int dismissViewId;
    private int spaceButtonId;
    private int alphabetButtonId;
    private int shiftButtonId;
    private int numberButtonId;
    private int symbolButtonId;
    private int confirmButtonId;
    private int backspaceButtonId;
    private int titleLayoutId;
    private int contentLayoutId;

    /**
     * 界面布局
     */
    private ViewGroup alphabetViewGroup;
    private ViewGroup numberViewGroup;
    private ViewGroup symbolViewGroup;

    /**
     * Suffixes for the letter button ids, in keyboard row order.
     */
    private String[] alphabets = new String[]{"q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "a", "s", "d", "f", "g", "h", "j", "k", "l", "z", "x", "c", "v", "b", "n", "m"};

    /**
     * Needed by show() to work out how far to lift the content; it may be a view that is not an
     * EditText.
     */
    private View view;  // 触发安全键盘的那个view
    /**
     * Pixels by which the activity content is currently lifted, where 0 means not lifted; show()
     * only computes a new lift while this is 0, and dismiss() reverses it.
     */
    private int offsetY = 0;  // app主窗口view的偏移量
    private EditText et;  // 触发安全键盘的那个输入框
    private UnionKeyboardListener unionKeyboardListener;
    /**
     * The drawable last applied to the confirm button; it is 0 until the first change, so the
     * first call always applies one.
     */
    private int confirmButtonBackgroundResourceId = 0;

    /**
     * 输入后刷新输入框内容的延迟时间（毫秒）
     */
    private int duration = 2000;
    /**
     * One worker thread runs the delayed field refresh; it ends when idle.
     */
    private ScheduledThreadPoolExecutor stpe = new ScheduledThreadPoolExecutor(1);
    /**
     * Set by setKeyboardHeight; onCreate only applies its default height while this is false.
     */
    private boolean keyboardHeightSet = false;  // 调用方已设置键盘高度

    /**
     * The dialog uses a transparent style; the ids must be read before inflating, because the
     * view-setup methods look buttons up by those ids.
     */
    public UnionKeyboard(Activity activity, int style, boolean pureNumKeyboard, int maxLength, UnionKeyboardListener listener) {
        super(activity, UR.getUnionStyleId(activity, "union_keyboard_transparent_dialog"));
        this.activity = activity;
        this.pureNumKeyboard = pureNumKeyboard;
        this.maxInputLength = maxLength;
        this.unionKeyboardListener = listener;
        stpe.setKeepAliveTime(duration, TimeUnit.MILLISECONDS);
        stpe.allowCoreThreadTimeOut(true);

        initIds();
        // Style 0 uses the alternate layouts and opens a full keyboard on letters; any other style
        // opens on numbers.
        if (style == 0) {
            initViews01();
        } else {
            initViews();
        }
    }

    private void initIds() {
        this.titleTextViewId = UR.getUnionId(activity, "union_keyboard_title_text");
        this.dismissViewId = UR.getUnionId(activity, "union_keyboard_title_text_dismiss");
        this.spaceButtonId = UR.getUnionId(activity, "union_keyboard_btn_space");
        this.alphabetButtonId = UR.getUnionId(activity, "union_keyboard_btn_alphabet");
        this.shiftButtonId = UR.getUnionId(activity, "union_keyboard_btn_shift");
        this.numberButtonId = UR.getUnionId(activity, "union_keyboard_btn_number");
        this.symbolButtonId = UR.getUnionId(activity, "union_keyboard_btn_symbol");
        this.confirmButtonId = UR.getUnionId(activity, "union_keyboard_btn_confirm");
        this.backspaceButtonId = UR.getUnionId(activity, "union_keyboard_btn_backspace");
        this.titleLayoutId = UR.getUnionId(activity, "union_keyboard_title");
        this.contentLayoutId = UR.getUnionId(activity, "union_keyboard_content");
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        if (pureNumKeyboard) {
            this.numberViewGroup = getViewGroup(activity , "union_keyboard_number_layout");
            initNumberViewGroup();
            // In the number-only keyboard, the key that would switch to letters is blanked and
            // loses the listener that initViewGroup gave it.
            Button btn = numberViewGroup.findViewById(alphabetButtonId);
            btn.setText("");
            btn.setClickable(false);
            btn.setOnClickListener(null);
        } else {
            this.alphabetViewGroup = getViewGroup(activity, "union_keyboard_alphabet_layout");
            this.numberViewGroup = getViewGroup(activity, "union_keyboard_number_layout");
            this.symbolViewGroup = getViewGroup(activity, "union_keyboard_symbol_layout");
            initAlphabetViewGroup();
            initNumberViewGroup();
            initSymbolViewGroup();
        }
        setContentView(numberViewGroup);
    }

    private void initViews01() {
        if (pureNumKeyboard) {
            // The style-0 number-only layout keeps its alphabet key untouched.
            this.numberViewGroup  = getViewGroup(activity , "union_keyboard_number_layout_02");
            initNumberViewGroup();
            setContentView(numberViewGroup);
        } else {
            this.alphabetViewGroup  = getViewGroup(activity , "union_keyboard_alphabet_layout_01");
            this.numberViewGroup  = getViewGroup(activity , "union_keyboard_number_layout_01");
            this.symbolViewGroup  = getViewGroup(activity , "union_keyboard_symbol_layout_01");

            initAlphabetViewGroup();
            initNumberViewGroup();
            initSymbolViewGroup();
            setContentView(alphabetViewGroup);
        }
    }

    /**
     * 根据布局名称获取ViewGroup
     * @param activity
     * @param layoutResourceName
     * @return
     */
    private ViewGroup getViewGroup(Activity activity, String layoutResourceName) {
        // Inflating with a null root leaves the group without a parent, so setContentView can take
        // it later.
        return (ViewGroup) getLayoutInflater().inflate(UR.getUnionLayoutId(activity, layoutResourceName), null);
    }

    private void initNumberViewGroup() {
        initViewGroup(numberViewGroup);  // 初始化event
        // Looks up buttons union_keyboard_btn_0 through union_keyboard_btn_9, so list index i
        // holds the button with id suffix i.
        for (int i = 0; i < 10; i++) {
            String buttonId = "union_keyboard_btn_" + i;
            Button numberBtn = numberViewGroup.findViewById(UR.getUnionId(activity, buttonId));
            numberButtons.add(numberBtn);
        }
    }

    private void initAlphabetViewGroup() {
        initViewGroup(alphabetViewGroup);
        for (String alphabet : alphabets) {
            String buttonId = "union_keyboard_btn_" + alphabet;
            Button alphabetButton = alphabetViewGroup.findViewById(UR.getUnionId(activity, buttonId));
            alphabetButtons.add(alphabetButton);
        }
    }

    private void initSymbolViewGroup() {
        initViewGroup(symbolViewGroup);
    }

    /**
     * Walks every nested child and makes this class the click handler for each Button and
     * ImageButton, and the long-click handler for backspace; among other views, only the dismiss
     * TextView gets a listener.
     */
    private void initViewGroup(ViewGroup vg) {
        List<View> allChildViews = UnionUtils.getAllChildViews(vg);
        for (View view : allChildViews) {
            if (view instanceof Button || view instanceof ImageButton) {
                view.setOnClickListener(this);
                if (view.getId() == backspaceButtonId) {
                    view.setOnLongClickListener(this);
                }
            } else if (view instanceof TextView && view.getId() == dismissViewId) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // NOT_TOUCH_MODAL lets touches outside the dialog reach the activity, such as a tap on
        // another field, and WATCH_OUTSIDE_TOUCH still reports them to this window.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        setCancelable(true);

        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Zero decor padding lets the keyboard span the full screen width.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(wmlp);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int heightPixels = dm.heightPixels;
        // Unless the caller set a height, the title takes 1/16 and the keys 5/16 of the screen
        // height, e.g. 120 and 600 px on a 1920 px display.
        if (!keyboardHeightSet) {
            setKeyboardHeight(heightPixels / 16, heightPixels * 5 / 16);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // A negative y is relative to the dialog window, so it marks a touch above the keyboard.
        if (event.getY() < 0) {
            this.dismiss();
        }
        return super.onTouchEvent(event);
    }

    /**
     * 绑定EditText
     *
     * @param view
     * @return 是否绑定成功
     */
    public boolean bindEditView(View view) {
        // The view is kept even when it is not an EditText; then no listeners are attached and the
        // method still returns true.
        this.view = view;
        if (view instanceof EditText) {
            this.et = (EditText) view;
            et.setText("");  // 绑定前先清空输入框
            // API 10 and below hide the soft keyboard by dropping the input type; newer levels
            // keep it and turn off the soft keyboard on focus.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                et.setInputType(InputType.TYPE_NULL);
            } else {
                Window window = activity.getWindow();
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                try {
                    // 禁止输入框获得焦点时弹出系统软键盘
                    Method m = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                    m.setAccessible(true);
                    m.invoke(et, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the reflective call fails, the method returns false before the focus and
                    // click listeners are attached.
                    return false;
                }
            }
            // Gaining focus opens this keyboard and losing focus closes it.
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        show();
                    } else {
                        dismiss();
                    }
                }
            });
            // A tap on a field that already has focus fires no focus change, so clicks also call
            // show().
            et.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    show();
                }
            });

        }
        return true;
    }

    /**
     * 切换键盘布局，数字安全键盘不支持切换
     *
     * @param layout
     */
    public void setKeyboardLayout(String layout) {
        // Names are matched without case; unknown names, and every name in the number-only
        // keyboard, are ignored.
        if (!pureNumKeyboard) {
            if ("alphabetLayout".equalsIgnoreCase(layout)) {
                setContentView(alphabetViewGroup);
            } else if ("symbolLayout".equalsIgnoreCase(layout)) {
                setContentView(symbolViewGroup);
            } else if ("numberLayout".equalsIgnoreCase(layout)) {
                setContentView(numberViewGroup);
            }
        }
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public void setTitle(String title) {
        // The title is set in every inflated layout, so switching layouts keeps the same text.
        List<View> views = getViews(titleTextViewId);
        for (View view : views) {
            TextView titleTextView = (TextView) view;
            titleTextView.setText(title);
        }
    }

    private List<View> getViews(int resourceId) {
        List<View> views = new ArrayList<View>();
        if (pureNumKeyboard) {
            View findView = numberViewGroup.findViewById(resourceId);
            if (findView != null) {
                views.add(findView);
            }
        } else {
            View findView0 = numberViewGroup.findViewById(resourceId);
            if (findView0 != null) {
                views.add(findView0);
            }
            View findView1 = alphabetViewGroup.findViewById(resourceId);
            if (findView1 != null) {
                views.add(findView1);
            }
            View findView2 = symbolViewGroup.findViewById(resourceId);
            if (findView2 != null) {
                views.add(findView2);
            }
        }
        return views;
    }

    /**
     * 设置安全键盘高度
     *
     * @param titleHeight
     * @param contentHeight
     */
    public void setKeyboardHeight(int titleHeight, int contentHeight) {
        // The flag is set even when onCreate calls this, so a later show never overrides the
        // caller's height.
        keyboardHeightSet = true;
        if (pureNumKeyboard) {
            setViewGroupHeight(numberViewGroup, titleHeight, contentHeight);
        } else {
            setViewGroupHeight(numberViewGroup, titleHeight, contentHeight);
            setViewGroupHeight(alphabetViewGroup, titleHeight, contentHeight);
            setViewGroupHeight(symbolViewGroup, titleHeight, contentHeight);
        }
    }

    private void setViewGroupHeight(ViewGroup viewGroup, int titleHeight, int contentHeight) {
        View titleLayout = viewGroup.findViewById(titleLayoutId);
        // The cast requires the title and content layouts to sit directly inside a LinearLayout.
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
        titleParams.height = titleHeight;
        titleLayout.setLayoutParams(titleParams);

        View contentLayout = viewGroup.findViewById(contentLayoutId);
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        contentParams.height = contentHeight;
        contentLayout.setLayoutParams(contentParams);
    }

    @Override
    public void show() {
        // super.show() runs first because the first show triggers onCreate; the size attributes
        // are then applied again to the created window.
        super.show();
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);
        // The lift is computed only for a bound view that is not already lifted, so repeated
        // show() calls do not stack offsets.
        if (view != null && offsetY == 0) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            final View acv = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
            final View dcv = findViewById(Window.ID_ANDROID_CONTENT);
            // Space left below the field; for example, 1920 − 1500 − 75 = 345 px.
            final int y = display.getHeight() - view.getBottom() - acv.getTop();
            dcv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // With a 720 px dialog, a 100 px field and y = 345, this gives 720 + 100 − 345
                    // = 475 px of lift; a dialog 345 px tall or shorter gives 0.
                    offsetY = dcv.getHeight() > y ? dcv.getHeight() + view.getHeight() - y : 0;  // 输入框重叠面积，大于0时说明被键盘遮挡
                    acv.setTop(acv.getTop() - offsetY);
                    // The listener removes itself after the first layout pass so later relayouts
                    // do not shift the content again.
                    dcv.getViewTreeObserver().removeOnGlobalLayoutListener(this);  // 只需布局一次
                }
            });
        }
        // Digit labels are reshuffled on every show, so the layout changes each time the keyboard
        // opens.
        if (this.isRandomRankNumberButtons) {
            UnionUtils.randomRankButtons(numberButtons);
        }
        if (!pureNumKeyboard && this.isRandomRankAlphabetButtons) {
            UnionUtils.randomRankButtons(alphabetButtons);
        }
        if (unionKeyboardListener != null) {
            // Listeners get getPlaintext(), which UnionSecurityKeyboard replaces with asterisks.
            unionKeyboardListener.onShow(getPlaintext());
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Moves the content back by the amount show() lifted it, then resets the offset so the
        // next show can measure again.
        if (offsetY != 0) {
            final View contentView = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
            contentView.setTop(contentView.getTop() + offsetY);
        }
        offsetY = 0;
        if (unionKeyboardListener != null) {
            unionKeyboardListener.onDismiss(getPlaintext());
        }
    }

    /**
     * 打乱排列数字按钮、文本
     *
     * @param isRandomRankNumberButtons
     */
    public void setRandomRankNumberButtons(boolean isRandomRankNumberButtons) {
        this.isRandomRankNumberButtons = isRandomRankNumberButtons;
    }

    /**
     * 打乱排列字符按钮、文本
     *
     * @param isRandomRankAlphabetButtons
     */
    public void setRandomRankAlphabetButtons(boolean isRandomRankAlphabetButtons) {
        this.isRandomRankAlphabetButtons = isRandomRankAlphabetButtons;
    }

    /**
     * 获取键盘输入的明文
     *
     * @return plaintext
     */
    public String getPlaintext() {
        return plaintext;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == dismissViewId) {
            onClickDismissView();
        } else if (id == spaceButtonId) {
            onClickSpaceButton();
        } else if (id == alphabetButtonId) {
            onClickAlphabetButton();
        } else if (id == shiftButtonId) {
            onClickShiftButton(v);
        } else if (id == numberButtonId) {
            onClickNumberButton();
        } else if (id == symbolButtonId) {
            onClickSymbolButton();
        } else if (id == confirmButtonId) {
            onClickConfirmButton();
        } else if (id == backspaceButtonId) {
            onClickBackspaceButton();
        } else {
            // Digits, letters, symbols and any other unmatched key land here, and the key's
            // current label becomes the input, so shuffled keys type what they show.
            onClickCommonButton(v);
        }
        // Runs after every click, including layout switches, so the confirm key always follows the
        // current text length.
        changeConfirmButtonState();
    }

    /**
     * Highlights the confirm key while text is non-empty and restores it when empty; the cached id
     * skips repeated updates, and backgrounds are set only when the first confirm view found is an
     * ImageButton.
     */
    private void changeConfirmButtonState() {
        if (plaintext.length() > 0) {
            if (confirmButtonBackgroundResourceId == UR.getUnionDrawableId(activity,"union_keyboard_function_btn_highlight_drawable")) {  // 已是高亮状态
                return;
            } else {
                confirmButtonBackgroundResourceId = UR.getUnionDrawableId(activity, "union_keyboard_function_btn_highlight_drawable");
            }
        } else {
            if (confirmButtonBackgroundResourceId == UR.getUnionDrawableId(activity,"union_keyboard_function_btn_drawable")) {  // 已是普通状态
                return;
            } else {
                confirmButtonBackgroundResourceId = UR.getUnionDrawableId(activity, "union_keyboard_function_btn_drawable");
            }
        }

        List<View> views = getViews(confirmButtonId);
        if (views.size() > 0 && views.get(0) instanceof ImageButton) {
            for (View view : views) {
                view.setBackgroundResource(confirmButtonBackgroundResourceId);
            }
        }
    }

    private void onClickDismissView() {
        dismiss();
    }

    private void onClickSpaceButton() {
        input(new String(new int[]{32}, 0, 1)); // 空格
    }

    private void onClickAlphabetButton() {
        setContentView(alphabetViewGroup);
    }

    /**
     * Toggles isCapital and rewrites all 26 letter labels, so later letter presses type the new
     * case; the shift key's icon and background show the state.
     */
    private void onClickShiftButton(View view) {
        if (isCapital) {  // 变为小写字母
            for (Button alphabetButton : alphabetButtons) {
                alphabetButton.setText(alphabetButton.getText().toString().toLowerCase());
            }
            if (view instanceof ImageButton) {
                ((ImageButton) view).setImageResource(UR.getUnionDrawableId( activity, "union_keyboard_shift_btn_white_drawable"));
            }
            view.setBackgroundResource(UR.getUnionDrawableId(activity, "union_keyboard_function_btn_drawable"));
            isCapital = false;
        } else {  // 变为大写字母
            for (Button alphabetButton : alphabetButtons) {
                alphabetButton.setText(alphabetButton.getText().toString().toUpperCase());
            }
            if (view instanceof ImageButton) {
                ((ImageButton) view).setImageResource(UR.getUnionDrawableId( activity, "union_keyboard_shift_btn_dark_drawable"));
            }
            view.setBackgroundResource(UR.getUnionDrawableId(activity, "union_keyboard_function_btn_selected_drawable"));
            isCapital = true;
        }
    }

    private void onClickNumberButton() {
        setContentView(numberViewGroup);
    }

    private void onClickSymbolButton() {
        setContentView(symbolViewGroup);
    }

    /**
     * onConfirm fires before dismiss, so listeners see onConfirm and then onDismiss with the same
     * text.
     */
    private void onClickConfirmButton() {
        if (unionKeyboardListener != null) {
            unionKeyboardListener.onConfirm(getPlaintext());
        }
        dismiss();
    }

    private void onClickBackspaceButton() {
        backspace();
    }

    /**
     * 删除一个字符
     */
    public void backspace() {
        // On empty text nothing is removed, but onDelete still fires.
        if (plaintext.length() > 0) {
            plaintext = plaintext.substring(0, plaintext.length() - 1);
            if (et != null) {
                et.setText(getPlaintext());
                et.setSelection(getPlaintext().length());
            }
        }
        if (unionKeyboardListener != null) {
            unionKeyboardListener.onDelete(getPlaintext());
        }
    }

    private void onClickCommonButton(View v) {
        input(((Button) v).getText().toString());
    }

    /**
     * 输入一个字符
     *
     * @param data
     */
    protected void input(String data) {
        // With the default maximum of 6, a seventh key press leaves the text unchanged, fires
        // onInputFull, and then still fires onInput.
        if (plaintext.length() < maxInputLength) {
            if (et != null) {
                // The field shows getPlaintext() plus the new raw character; in
                // UnionSecurityKeyboard that is asterisks followed by the typed character until
                // the timed refresh masks it too.
                et.setText(getPlaintext() + data);
                // For one-character data this is the new text length, because getPlaintext() still
                // returns the old text here.
                et.setSelection(getPlaintext().length() + 1);
            }
            plaintext = plaintext + data;
            // 删除上次未执行的定时任务
            stpe.getQueue().clear();
            // 重设一个定时任务
            stpe.schedule(timedTask, duration, TimeUnit.MILLISECONDS);
        } else {
            if (unionKeyboardListener != null) {
                unionKeyboardListener.onInputFull(getPlaintext());
            }
        }
        if (unionKeyboardListener != null) {
            unionKeyboardListener.onInput(getPlaintext());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == backspaceButtonId) {
            onLongClickBackspaceButton();
        }
        changeConfirmButtonState();
        // Returning false leaves the long press unconsumed, so the release can still deliver a
        // backspace click, which then finds the text already empty.
        return false;
    }

    private void onLongClickBackspaceButton() {
        clearInput();
    }

    /**
     * 清空输入框
     */
    public void clearInput() {
        // Clears the buffer without moving the cursor; onClear then reports the empty text.
        plaintext = "";
        if (et != null) {
            et.setText(getPlaintext());
        }
        if (unionKeyboardListener != null) {
            unionKeyboardListener.onClear(getPlaintext());
        }
    }

    /**
     * A Handler built without a Looper uses the thread that created the keyboard, so the field is
     * updated there rather than on the executor thread.
     */
    private final Handler etHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (et != null) {
                et.setText(getPlaintext());
                et.setSelection(getPlaintext().length());
            }
        }
    };

    /**
     * Runs on the executor's worker thread and only posts a message, leaving the field update to
     * etHandler.
     */
    private final Runnable timedTask = new Runnable() {
        @Override
        public void run() {
            if (et != null) {
                etHandler.sendMessage(new Message());
            }
        }
    };
}
