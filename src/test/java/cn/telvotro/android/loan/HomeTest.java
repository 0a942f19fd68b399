package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTestBase {

    @Test
    public void homeLoadsTheVisitorPageFromTheServer() {
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        waitFor(() -> text(home, R.id.limitTv).length() > 0);
        assertEquals("总额度 0 元", text(home, R.id.limitTv));
        assertEquals("获取额度", text(home, R.id.promoteBtn));
        assertEquals("12", text(home, R.id.middleLabel1));
        assertTrue(((RecyclerView) home.findViewById(R.id.recyclerView)).getChildCount() > 0);
    }
}
