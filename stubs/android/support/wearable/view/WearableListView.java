// Stand-in for the wearable support library's WearableListView (not served here): only its nested OnCenterProximityListener is used, so the list itself is not written.
package android.support.wearable.view;

public class WearableListView {
    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    private WearableListView() {
    }
}
