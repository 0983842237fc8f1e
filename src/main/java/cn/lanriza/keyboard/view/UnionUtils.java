/*
 * Static view helpers used by the keyboard: one collects all nested child views, the other
 * shuffles button labels.
 */
package cn.lanriza.keyboard.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnionUtils {

    /**
     * Depth-first, parent before children: each child is added and then everything below it, and a
     * non-group view yields an empty list.
     */
    public static List<View> getAllChildViews(View view) {
        List<View> allChildren = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                allChildren.add(child);
                allChildren.addAll(getAllChildViews(child));
            }
        }
        return allChildren;
    }

    /**
     * 打乱buttons内容顺序，并按顺序设置按钮文本
     * @param buttons
     */
    public static void randomRankButtons(List<Button> buttons) {
        // Only the labels are shuffled, so each button keeps its id and position in the layout
        // while showing a new text.
        int size = buttons.size();
        List<CharSequence> contents = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            contents.add(buttons.get(i).getText());
        }
        Collections.shuffle(contents);
        for (int i = 0; i < size; i++) {
            buttons.get(i).setText(contents.get(i));
        }
    }
}
