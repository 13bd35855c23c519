/*
 * Builds one layer-list row for a given index: it looks up the resolved layer, finds its tile
 * metadata by package id, decides whether recall is offered and hands all of it to LayerRow. The
 * constructor only stores the list, the metadata map, the callbacks and four MutableState holders,
 * and every call reads them again. The boxed Function4 entry point unboxes its arguments and
 * delegates to the primitive overload. Delete, recall, base and convert are not run here:
 * remembered setters write the chosen layer into the matching state, so code observing that state
 * can act on it.
 */
package com.quamevio.bastion.maps;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

/** Row content for each resolved layer in the layer list. */
public final class LayerItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * Indexed by the row index, so it must hold an entry for every index the list asks for, since
     * get throws otherwise.
     */
    final List<MapsViewModel.ResolvedLayer> items;
    /**
     * Keyed by a layer's package id; a layer with no entry gets null meta, which is passed on to
     * LayerRow.
     */
    final Map<?, MBTilesProvider.TileMeta> layerMeta;
    /**
     * Global switch that is combined with per-layer checks before the recall action is shown.
     */
    final boolean canRecall;
    final Function2 onToggleVisible;
    final Function2 onOpacity;
    final Function2 onMove;
    final Function1 onGoTo;
    final Integer currentZoom;
    final Function2 onLock;
    final MutableState<MapsViewModel.ResolvedLayer> deleteTarget;
    final MutableState<MapsViewModel.ResolvedLayer> recallTarget;
    final MutableState<MapsViewModel.ResolvedLayer> baseTarget;
    final MutableState<MapsViewModel.ResolvedLayer> convertTarget;

    public LayerItemContent(List<MapsViewModel.ResolvedLayer> items, Map<?, MBTilesProvider.TileMeta> layerMeta,
            boolean canRecall, Function2 onToggleVisible, Function2 onOpacity, Function2 onMove, Function1 onGoTo,
            Integer currentZoom, Function2 onLock, MutableState<MapsViewModel.ResolvedLayer> deleteTarget,
            MutableState<MapsViewModel.ResolvedLayer> recallTarget,
            MutableState<MapsViewModel.ResolvedLayer> baseTarget,
            MutableState<MapsViewModel.ResolvedLayer> convertTarget) {
        this.items = items;
        this.layerMeta = layerMeta;
        this.canRecall = canRecall;
        this.onToggleVisible = onToggleVisible;
        this.onOpacity = onOpacity;
        this.onMove = onMove;
        this.onGoTo = onGoTo;
        this.currentZoom = currentZoom;
        this.onLock = onLock;
        this.deleteTarget = deleteTarget;
        this.recallTarget = recallTarget;
        this.baseTarget = baseTarget;
        this.convertTarget = convertTarget;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        // Both Integers are unboxed here, so a null index or changed value throws a
        // NullPointerException before any composition work is done.
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        // Record which arguments changed so the row can be skipped when nothing did.
        int dirty;
        // When bits 6 of changed are clear, the caller gave no answer for scope, so the composer
        // is asked: 4 is recorded if it changed, 2 if not.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // Same step for index: 32 is recorded if it changed, 16 if not, unless bits 0x30 already
        // carry the caller's answer.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // The body is skipped only when dirty masked with 0x93 equals 146, that is, bits 2, 16 and
        // 128 are set and bit 1 is clear; dirty & 1 is passed as the second argument.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            // The trace start here is paired with the trace end below, and both run only while a
            // trace is in progress.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // The index comes from the lazy list; get throws if it lies outside items.
            MapsViewModel.ResolvedLayer layer = this.items.get(index);
            // The group opened here is closed by endReplaceGroup before return, and the skip
            // branch never opens it.
            composer.startReplaceGroup(1064719210);
            ComposerKt.sourceInformation(composer,
                    "CN(layer)*137@7159L21,144@7586L21,141@7369L19,142@7430L22,135@7014L619:LayerManagerSheet.kt#67m7bm");
            MBTilesProvider.TileMeta meta = this.layerMeta.get(layer.getPkg().getId());
            // Example: with canRecall true, a base layer or a built-in layer still gets false
            // here, and only other layers get true.
            boolean showRecall = this.canRecall && !layer.isBase() && !layer.isBuiltIn();

            // The target setters are remembered so the same instances survive recomposition.
            ComposerKt.sourceInformationMarkerStart(composer, 172897155, "CC(remember):LayerManagerSheet.kt#9igjgp");
            // Each rememberedValue reads the next slot, so the four remember blocks must always
            // run in this order. An empty slot means this row is being composed for the first
            // time, and the setter then keeps the state holder it captured at that point.
            Object onDelete = composer.rememberedValue();
            if (onDelete == Composer.Companion.getEmpty()) {
                onDelete = new DeleteTargetSetter(this.deleteTarget);
                composer.updateRememberedValue(onDelete);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerStart(composer, 172910819, "CC(remember):LayerManagerSheet.kt#9igjgp");
            Object onRecall = composer.rememberedValue();
            if (onRecall == Composer.Companion.getEmpty()) {
                onRecall = new RecallTargetSetter(this.recallTarget);
                composer.updateRememberedValue(onRecall);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerStart(composer, 172903873, "CC(remember):LayerManagerSheet.kt#9igjgp");
            Object onBase = composer.rememberedValue();
            if (onBase == Composer.Companion.getEmpty()) {
                onBase = new BaseTargetSetter(this.baseTarget);
                composer.updateRememberedValue(onBase);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerStart(composer, 172905828, "CC(remember):LayerManagerSheet.kt#9igjgp");
            Object onConvert = composer.rememberedValue();
            if (onConvert == Composer.Companion.getEmpty()) {
                onConvert = new ConvertTargetSetter(this.convertTarget);
                composer.updateRememberedValue(onConvert);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);

            // The setters were held as Object and are cast back to Function1 here, while the other
            // callbacks are passed unchanged.
            LayerManagerSheetKt.LayerRow(layer, meta, this.onToggleVisible, this.onOpacity, this.onMove,
                    (Function1) onDelete, showRecall, (Function1) onRecall, (Function1) onBase, this.onGoTo,
                    this.currentZoom, this.onLock, (Function1) onConvert, composer,
                    0x6c30000 | MapsViewModel.ResolvedLayer.$stable | MBTilesProvider.TileMeta.$stable << 3, 384, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            // Returning here keeps the run path from reaching skipToGroupEnd.
            return;
        }
        // Only on the skip path: the composer keeps the row's previous output instead of running
        // the body again.
        composer.skipToGroupEnd();
    }
}
