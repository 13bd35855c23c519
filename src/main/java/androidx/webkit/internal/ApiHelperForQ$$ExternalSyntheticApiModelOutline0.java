/*
 * Each static method calls one Android framework constructor with its arguments unchanged and
 * returns the new object, all under the overloaded name m, so the argument types pick which object
 * is built.
 */
package androidx.webkit.internal;

import android.os.Binder;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.CollectionItemInfo;
import android.view.accessibility.AccessibilityNodeInfo.Selection;
import android.view.accessibility.AccessibilityNodeInfo.SelectionPosition;
import android.view.accessibility.AccessibilityNodeInfo.TouchDelegateInfo;

import java.util.Map;

public final /* synthetic */ class ApiHelperForQ$$ExternalSyntheticApiModelOutline0 {
    /**
     * A new Binder is created on every call; nothing is cached or shared between calls.
     */
    public static /* synthetic */ Binder m(String str) {
        return new Binder(str);
    }

    public static /* synthetic */ CollectionItemInfo.Builder m() {
        return new CollectionItemInfo.Builder();
    }

    /**
     * The two positions go to the Selection constructor in the order given.
     */
    public static /* synthetic */ Selection m(SelectionPosition selectionPosition, SelectionPosition selectionPosition2) {
        return new Selection(selectionPosition, selectionPosition2);
    }

    public static /* synthetic */ SelectionPosition m(View view, int i) {
        return new SelectionPosition(view, i);
    }

    public static /* synthetic */ SelectionPosition m(View view, int i, int i2) {
        return new SelectionPosition(view, i, i2);
    }

    /**
     * This overload and the View one differ only in their first parameter, so m(null, 0) fails to
     * compile without a cast.
     */
    public static /* synthetic */ SelectionPosition m(AccessibilityNodeInfo accessibilityNodeInfo, int i) {
        return new SelectionPosition(accessibilityNodeInfo, i);
    }

    /**
     * The raw Map type means the compiler checks no key or value types here.
     */
    public static /* synthetic */ TouchDelegateInfo m(Map map) {
        return new TouchDelegateInfo(map);
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m_2() {
    }
}
