/*
 * Provides one Comparator for several unrelated element types, with kind picking both the type the
 * arguments are cast to and the key compared. Kinds 0, 1 and 8 sort ascending by first array
 * element, interface name and modification time. Kinds 2 to 7 sort SortItem in descending order,
 * even kinds by primaryKey and odd kinds by secondaryKey. Kind 9 sorts pairs by descending
 * product, and any other kind orders views by their top edge. Elements of the wrong type fail with
 * ClassCastException at compare time.
 */
package unnamed;

import android.view.View;

import java.net.NetworkInterface;
import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class SortingComparator implements Comparator {
    /**
     * Any value outside 0 to 9, negatives included, falls through to the view ordering.
     */
    public final byte kind;

    public SortingComparator(byte kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        byte kind = this.kind;
        switch (kind) {
            case 0:
                int[] rangeA = (int[]) left;
                int[] rangeB = (int[]) right;
                // Only index 0 is compared, so arrays with equal first elements compare equal
                // whatever follows. An empty array throws.
                return ComparisonsKt.compareValues(rangeA[0], rangeB[0]);
            case 1:
                NetworkInterface ifaceA = (NetworkInterface) left;
                NetworkInterface ifaceB = (NetworkInterface) right;
                String nameA = ifaceA.getName();
                String nameB = ifaceB.getName();
                // compareValues orders a null name before any non-null one.
                return ComparisonsKt.compareValues(nameA, nameB);
            case 2:
                SortItem itemA = (SortItem) left;
                SortItem itemB = (SortItem) right;
                int keyA = itemA.primaryKey;
                int keyB = itemB.primaryKey;
                // Arguments are swapped, so larger keys sort first. Keys 5 and 9 give
                // compareValues(9, 5), which is positive, placing the item with 9 ahead.
                return ComparisonsKt.compareValues(keyB, keyA);
            case 3:
                SortItem secondA = (SortItem) left;
                SortItem secondB = (SortItem) right;
                int sKeyA = secondA.secondaryKey;
                int sKeyB = secondB.secondaryKey;
                // Same swapped, descending order, here on secondaryKey.
                return ComparisonsKt.compareValues(sKeyB, sKeyA);
            case 4:
                SortItem thirdA = (SortItem) left;
                SortItem thirdB = (SortItem) right;
                int tKeyA = thirdA.primaryKey;
                int tKeyB = thirdB.primaryKey;
                return ComparisonsKt.compareValues(tKeyB, tKeyA);
            case 5:
                SortItem fourthA = (SortItem) left;
                SortItem fourthB = (SortItem) right;
                int fKeyA = fourthA.secondaryKey;
                int fKeyB = fourthB.secondaryKey;
                return ComparisonsKt.compareValues(fKeyB, fKeyA);
            case 6:
                SortItem fifthA = (SortItem) left;
                SortItem fifthB = (SortItem) right;
                int fiKeyA = fifthA.primaryKey;
                int fiKeyB = fifthB.primaryKey;
                return ComparisonsKt.compareValues(fiKeyB, fiKeyA);
            case 7:
                SortItem sixthA = (SortItem) left;
                SortItem sixthB = (SortItem) right;
                int siKeyA = sixthA.secondaryKey;
                int siKeyB = sixthB.secondaryKey;
                return ComparisonsKt.compareValues(siKeyB, siKeyA);
            case 8:
                StoredFile fileA = (StoredFile) left;
                StoredFile fileB = (StoredFile) right;
                long msA = fileA.modifiedMs;
                long msB = fileB.modifiedMs;
                // Ascending by modifiedMs, so the file with the smallest timestamp comes first.
                return ComparisonsKt.compareValues(msA, msB);
            case 9: {
                // lhs is read from right and rhs from left, which makes the order descending by
                // first times second. Comparing left (2,3) with right (4,5) gives
                // compareValues(20, 6), which is positive, so the 4x5 pair sorts first.
                Pair lhs = (Pair) right;
                int lhsW = ((Number) lhs.getFirst()).intValue();
                int lhsH = ((Number) lhs.getSecond()).intValue();
                int lhsArea = lhsW * lhsH;
                Pair rhs = (Pair) left;
                int rhsW = ((Number) rhs.getFirst()).intValue();
                int rhsH = ((Number) rhs.getSecond()).intValue();
                int rhsArea = rhsW * rhsH;
                return ComparisonsKt.compareValues(lhsArea, rhsArea);
            }
            default:
                View viewA = (View) left;
                View viewB = (View) right;
                int topA = viewA.getTop();
                int topB = viewB.getTop();
                // Views with a smaller getTop come first, and the plain difference supplies the
                // sign directly.
                return topA - topB;
        }
    }
}
