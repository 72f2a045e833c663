package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.search.SearchView;

/**
 * Applies window insets to the SearchView: the system window insets are added to the initial
 * horizontal padding of its view, and the insets are passed on to the SearchView.
 */
public final class SearchViewInsetsListener implements WindowInsetsListener,
        OnApplyWindowInsetsListener {
  public final SearchView searchView;

  public SearchViewInsetsListener(SearchView searchView) {
    this.searchView = searchView;
  }

  @Override
  public final WindowInsetsCompat applyInsetsWithPadding(
          View view, WindowInsetsCompat insets, InsetsState initialPadding) {
    int unused = SearchView.D;
    final var scrimView = searchView.g;

    int leftContentPadding = initialPadding.left;
    int rightContentPadding = initialPadding.right;
    if (ViewUtils.isRtl(scrimView)) {
      // Make the right and left padding be consistent, for example, the right padding should be
      // for the left system insets
      final var temp = leftContentPadding;
      leftContentPadding = rightContentPadding;
      rightContentPadding = temp;
    }
    scrimView.setPadding(
            leftContentPadding + insets.getSystemWindowInsetLeft(),
            initialPadding.top,
            rightContentPadding + insets.getSystemWindowInsetRight(),
            initialPadding.bottom);
    return insets;
  }

  @Override
  public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
    int unused = SearchView.D;
    searchView.h(windowInsets);
    return windowInsets;
  }
}
