/*
 * Single container activity that turns a fragment class name plus extras into a page. The static
 * start methods put the name under "className" in a Bundle and launch this activity, for a result
 * when the caller is an Activity or a Fragment. onCreate then creates the named class by
 * reflection, gives it the remaining extras as arguments and adds it to the container. Back
 * presses go through an optional BackInterceptor first.
 */
package cn.telvotro.android.loan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.telvotro.android.loan.toolbar.ToolbarActivity;

/**
 * Hosts one fragment under the toolbar: the class named by the "className" extra, with the other
 * extras as its arguments. The fragment sets the title (BaseFragment.forwardToActivity) and may take
 * the back press through a BackInterceptor.
 */
public class SubPageAct extends ToolbarActivity {

    public interface BackInterceptor {
        /**
         * @return true when the back press was handled and the page must stay
         */
        boolean intercept();
    }

    /**
     * At most one interceptor is held: setBackInterceptor replaces the previous one, and null
     * removes it.
     */
    private BackInterceptor backInterceptor;

    public static void start(Context context, String className) {
        Bundle bundle = new Bundle();
        bundle.putString("className", className);
        start(context, bundle);
    }

    /**
     * From an Activity the page is opened for a result (request code 0), so the activity's
     * onActivityResult gets the result the page sets.
     */
    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, SubPageAct.class);
        intent.putExtras(bundle);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 0);
        } else {
            // A plain Context, such as the Application, has no task of its own, so Android
            // requires FLAG_ACTIVITY_NEW_TASK here. A caller of this kind gets no result back.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void start(Fragment fragment, String className) {
        Bundle bundle = new Bundle();
        bundle.putString("className", className);
        start(fragment, bundle);
    }

    /**
     * Opened for a result (request code 0) that comes back to the fragment's onActivityResult.
     */
    public static void start(Fragment fragment, Bundle bundle) {
        Intent intent = new Intent(fragment.c(), SubPageAct.class);
        intent.putExtras(bundle);
        fragment.a(intent, 0);
    }

    public void setBackInterceptor(BackInterceptor backInterceptor) {
        this.backInterceptor = backInterceptor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_page);
        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // This is a copy, so removing "className" leaves the launching intent's extras
            // unchanged, and the fragment receives only its own arguments.
            Bundle args = new Bundle(getIntent().getExtras());
            String className = args.getString("className");
            args.remove("className");
            try {
                // The class must be an android.app.Fragment with a public no-argument constructor.
                // A missing name, a wrong type or a failing constructor ends in the
                // RuntimeException below.
                android.app.Fragment fragment = (android.app.Fragment) Class.forName(className).newInstance();
                fragment.setArguments(args);
                getFragmentManager().beginTransaction().add(R.id.sub_page_container, fragment).commit();
            } catch (Exception e) {
                throw new RuntimeException("cannot open page " + className, e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only a true from the interceptor keeps the page open; false falls through to the normal
        // back handling.
        if (backInterceptor != null && backInterceptor.intercept()) {
            return;
        }
        super.onBackPressed();
    }
}
