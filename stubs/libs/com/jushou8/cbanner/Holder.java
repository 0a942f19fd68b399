// Stand-in for the ConvenientBanner library (com.jushou8.cbanner): a page holder builds one banner page
// (createView) and fills it with its item (updateUI).
package com.jushou8.cbanner;

import android.content.Context;
import android.view.View;

public interface Holder<T> {
    View createView(Context context);

    void updateUI(Context context, int position, T data);
}
