/*
 * Drives UnionKeyboard and UnionSecurityKeyboard on a Robolectric activity whose only content is
 * an EditText. The tests click buttons found by resource name and record every listener callback
 * as a "name:text" string in events. The digit labels are reshuffled each time a keyboard is
 * shown, so typeDigit searches the ten number keys for a label and digitOrder reads the current
 * arrangement. The tests cover binding, masking with a delayed refresh, layout switching, the
 * length limit, backspace and long-press clear, confirm and dismiss, and the content height.
 */
package cn.lanriza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.lanriza.keyboard.view.UR;
import cn.lanriza.keyboard.view.UnionKeyboard;
import cn.lanriza.keyboard.view.UnionKeyboardListener;
import cn.lanriza.keyboard.view.UnionSecurityKeyboard;

/** The secure keyboard on an activity, style 0 and other styles. */
@RunWith(RobolectricTestRunner.class)
public class UnionKeyboardTest {

    private Activity activity;
    private EditText et;
    /**
     * Shared by all listener methods; assertions read its last entries to see which callback fired
     * last and with what masked text.
     */
    private final List<String> events = new ArrayList<>();

    private final UnionKeyboardListener listener = new UnionKeyboardListener() {
        public void onShow(String t) { events.add("show:" + t); }
        public void onDismiss(String t) { events.add("dismiss:" + t); }
        public void onConfirm(String t) { events.add("confirm:" + t); }
        public void onDelete(String t) { events.add("delete:" + t); }
        public void onInput(String t) { events.add("input:" + t); }
        public void onInputFull(String t) { events.add("full:" + t); }
        public void onClear(String t) { events.add("clear:" + t); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        et = new EditText(activity);
        activity.setContentView(et);
    }

    /**
     * Returns null when the current layout has no such key, which is how the tests tell layouts
     * apart.
     */
    private View key(UnionKeyboard kb, String name) {
        return kb.findViewById(UR.getUnionId(activity, "union_keyboard_btn_" + name));
    }

    /** the number key now labelled with digit d (labels are shuffled on show) */
    private void typeDigit(UnionKeyboard kb, int d) {
        // Key ids 0 to 9 name positions, not values, so each button's label is compared with d;
        // fail is reached only when no key shows it.
        for (int i = 0; i < 10; i++) {
            Button b = (Button) key(kb, String.valueOf(i));
            if (b.getText().toString().equals(String.valueOf(d))) {
                b.performClick();
                return;
            }
        }
        fail("no key " + d);
    }

    private String digitOrder(UnionKeyboard kb) {
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 10; i++) order.append(((Button) key(kb, String.valueOf(i))).getText());
        return order.toString();
    }

    @Test
    public void securityKeyboard_fullLayouts_masksInputAndGivesCipher() throws Exception {
        // Style 1, full keyboard (not number-only), at most 4 characters: the fifth key below
        // triggers onInputFull.
        UnionSecurityKeyboard kb = new UnionSecurityKeyboard(activity, 1, false, 4, listener);
        // The crypto lambda wraps the plaintext, so getCipher shows exactly which characters the
        // keyboard holds while the EditText shows only asterisks.
        kb.setCrypto(plain -> "enc(" + plain + ")");
        assertTrue(kb.bindEditView(et));
        kb.show();
        assertTrue(kb.isShowing());
        assertEquals("show:", events.get(0));
        String order = digitOrder(kb);
        // Sorting the labels must give 0123456789, so the shuffle is a permutation with no digit
        // missing or repeated.
        assertEquals("0123456789", order.chars().sorted().collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString());
        kb.dismiss();
        kb.show();
        // This fails only if both shows left the digits in natural order.
        assertNotEquals("0123456789" + "0123456789", order + digitOrder(kb));

        typeDigit(kb, 1);
        typeDigit(kb, 2);
        assertEquals("*2", et.getText().toString());  // the last key shows until the timed refresh
        // The last key is masked on a timer, so the loop sleeps and drains the main looper for up
        // to 5 seconds until both characters show as asterisks.
        for (long end = System.currentTimeMillis() + 5000; !et.getText().toString().equals("**") && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("**", et.getText().toString());

        // Alphabet layout, then shift: the q key's label becomes upper case, and typing it adds Q
        // to the plaintext.
        key(kb, "alphabet").performClick();
        key(kb, "a").performClick();
        key(kb, "shift").performClick();
        assertEquals("Q", ((Button) key(kb, "q")).getText().toString());
        key(kb, "q").performClick();
        assertEquals("****", kb.getPlaintext());
        assertEquals("enc(12aQ)", kb.getCipher());
        // A fifth key is refused: onInputFull fires with the four masks and the cipher stays the
        // same.
        key(kb, "w").performClick();
        assertTrue(events.contains("full:****"));
        assertEquals("enc(12aQ)", kb.getCipher());

        // The symbol layout has no q key but keeps backspace and space, and both of them act on
        // the plaintext behind the masks.
        key(kb, "symbol").performClick();
        assertNull(key(kb, "q"));
        key(kb, "backspace").performClick();
        assertEquals("enc(12a)", kb.getCipher());
        assertEquals("delete:***", events.get(events.size() - 1));
        key(kb, "space").performClick();
        assertEquals("enc(12a )", kb.getCipher());
        key(kb, "number").performClick();
        assertNotNull(key(kb, "5"));

        // A long press on backspace clears everything and fires onClear with empty text.
        key(kb, "backspace").performLongClick();
        assertTrue(events.contains("clear:"));
        assertEquals("", et.getText().toString());
        typeDigit(kb, 7);
        key(kb, "confirm").performClick();
        assertFalse(kb.isShowing());
        // Confirm fires onConfirm before onDismiss and hides the keyboard.
        assertEquals(java.util.Arrays.asList("confirm:*", "dismiss:*"), events.subList(events.size() - 2, events.size()));
        assertEquals("enc(7)", kb.getCipher());
    }

    @Test
    public void style0_pureNumberKeyboardShowsDigitsAndConfirms() {
        // Style 0, number-only, up to 6 digits: typed digits appear unmasked in the EditText.
        UnionKeyboard kb = new UnionKeyboard(activity, 0, true, 6, listener);
        kb.bindEditView(et);
        kb.setKeyboardHeight(90, 400);  // the caller's height holds on the first show
        kb.show();
        assertEquals(400, kb.findViewById(UR.getUnionId(activity, "union_keyboard_content")).getLayoutParams().height);
        assertNull(key(kb, "alphabet"));
        typeDigit(kb, 3);
        typeDigit(kb, 9);
        assertEquals("39", et.getText().toString());
        kb.findViewById(UR.getUnionId(activity, "union_keyboard_title_text_dismiss")).performClick();
        assertFalse(kb.isShowing());
        assertEquals("dismiss:39", events.get(events.size() - 1));

        // Clicking the bound EditText shows the keyboard again, which is why bindEditView is
        // called in this test.
        et.performClick();
        assertTrue(kb.isShowing());
        key(kb, "confirm").performClick();
        assertTrue(events.contains("confirm:39"));
    }

    @Test
    public void style0_fullKeyboardStartsOnLetters_otherStylePureBlanksLetterKey() {
        // Style 0 and not number-only: the keyboard starts on letters, so no digit key exists
        // until the number layout is chosen.
        UnionKeyboard full = new UnionKeyboard(activity, 0, false, 6, listener);
        full.show();
        assertNotNull(key(full, "q"));
        assertNull(key(full, "1"));
        key(full, "number").performClick();
        typeDigit(full, 5);
        assertEquals("5", full.getPlaintext());
        full.dismiss();

        // With a style other than 0 and number-only set, the alphabet key stays in place but its
        // label is blank and its click listener is gone.
        UnionKeyboard pure = new UnionKeyboard(activity, 1, true, 6, listener);
        pure.show();
        Button letters = (Button) key(pure, "alphabet");
        assertEquals("", letters.getText().toString());
        assertFalse(letters.performClick());  // no listener left
        pure.setKeyboardLayout("alphabetLayout");  // no letter layout on a number keyboard
        assertNotNull(key(pure, "1"));
    }
}
