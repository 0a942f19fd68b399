package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.callback.JsonUtils;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.IDNameListEntity;
import cn.telvotro.android.loan.entity.MsgListEntity;
import cn.telvotro.android.loan.route.UrlRouter;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.Validator;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppTestBase {

    /** Feeds a body to a callback for T; returns {the entity given to doSuccess or doFailure}. */
    private static <T extends BaseEntity> BaseEntity answer(EntityProgressCallback<T> cb, String body) throws Exception {
        // Dispatch to doSuccess or doFailure must happen within onSuccess, because got[0] is read
        // right after it returns.
        cb.onSuccess(new JSONObject(body));
        return got[0];
    }

    /**
     * Never cleared between calls, so a callback that wrote nothing would make answer() return the
     * previous entity.
     */
    private static final BaseEntity[] got = new BaseEntity[1];

    @Test
    public void routesSplitIntoPathAndParams() {
        // The query splits on & and then on =. So "a=b=c" keeps only "b", and a bare key such as
        // refresh maps to "".
        Map<String, String> p = UrlRouter.parseParams("telvotro://tel?tel_no=10086&a=b=c&refresh");
        assertEquals(3, p.size());
        assertEquals("10086", p.get("tel_no"));
        assertEquals("b", p.get("a"));
        assertEquals("", p.get("refresh"));
        assertTrue(UrlRouter.parseParams("telvotro://my_auth").isEmpty());
        UrlRouter r = new UrlRouter("telvotro://toast?msg=%E5%A5%BD");
        assertEquals("toast", r.getPath());
        assertEquals("好", r.getParams().get("msg"));
        assertEquals("my_auth", new UrlRouter("telvotro://my_auth").getPath());
        assertEquals("", new UrlRouter("https://telvotro.example/my_auth").getPath());
    }

    @Test
    public void answersParseFromDataOrFromTheWholeBody() throws Exception {
        // The bodies use single quotes and unquoted keys, which org.json accepts. The list page is
        // parsed from data, yet the outer body's status 2 and msg 'ok' still land on the same
        // entity.
        MsgListEntity page = (MsgListEntity) answer(new EntityProgressCallback<MsgListEntity>() {
            public void doSuccess(MsgListEntity r) {
                got[0] = r;
            }

            public void doFailure(BaseEntity r) {
                got[0] = r;
            }
        }, "{status:2,msg:'ok',data:{begin_id:'m9',has_more:true,objs:[{_id:'m9',title:'t'}]}}");
        assertEquals("m9", page.begin_id);
        assertEquals("t", page.objs.get(0).getTitle());
        assertEquals(2, page.getStatus());
        assertEquals("ok", page.getMsg());

        // Here data is an array, and it ends up in the entity's data list instead of being parsed
        // as the entity itself.
        IDNameListEntity cities = (IDNameListEntity) answer(new EntityProgressCallback<IDNameListEntity>() {
            public void doSuccess(IDNameListEntity r) {
                got[0] = r;
            }

            public void doFailure(BaseEntity r) {
                got[0] = r;
            }
        }, "{status:1,msg:'',data:[{_id:'440300',name:'深圳市'}]}");
        assertEquals("深圳市", cities.data.get(0).name);

        // doFailure rewrites the result as "failure " + msg + status, so each assert shows which
        // method ran and the status it saw.
        EntityProgressCallback<BaseEntity> plain = new EntityProgressCallback<BaseEntity>() {
            public void doSuccess(BaseEntity r) {
                got[0] = r;
            }

            public void doFailure(BaseEntity r) {
                got[0] = new BaseEntity(-9, "failure " + r.getMsg() + r.getStatus());
            }
        };
        assertEquals("done", answer(plain, "{status:1,msg:'done',data:{}}").getMsg());
        // A body with no status reaches doFailure with status 0. Status -1 also fails, even when
        // data is present.
        assertEquals("failure no0", answer(plain, "{msg:'no'}").getMsg());
        assertEquals("failure gone-1", answer(plain, "{status:-1,msg:'gone',data:{a:1}}").getMsg());

        // parseEntity gives null for an empty object and for text that is not JSON, but one msg
        // field is enough to make an entity.
        assertNull(JsonUtils.parseEntity("{}", BaseEntity.class));
        assertNull(JsonUtils.parseEntity("not json", BaseEntity.class));
        assertEquals("x", JsonUtils.parseEntity("{\"msg\":\"x\"}", BaseEntity.class).getMsg());
    }

    @Test
    public void amountsArePositiveHundredsAndPhonesElevenDigitsFromOne() {
        // Accepted amounts are whole multiples of 100 from 100 up. 9,999,900 passes, while
        // 10,000,000, 50, 150, a leading zero, decimals, an empty string and the text "null" all
        // fail.
        for (String ok : new String[]{"100", "5000", "9999900"}) {
            assertTrue(ok, Validator.isValidAmount(ok));
        }
        for (String bad : new String[]{"", "null", "50", "150", "0100", "10000000", "1000.00"}) {
            assertFalse(bad, Validator.isValidAmount(bad));
        }
        // A phone number must be exactly 11 digits and start with 1.
        assertTrue(Validator.isValidPhone("13800138000"));
        for (String bad : new String[]{"23800138000", "1380013800", "138001380001", "1380013800a"}) {
            assertFalse(bad, Validator.isValidPhone(bad));
        }
    }

    @Test
    public void moneyIsGroupedOrShownWithTwoDecimals() {
        // formatThousands groups with commas, drops trailing zeros and rounds to at most two
        // places (0.006 becomes 0.01). formatTwoDecimals never groups and always keeps two places,
        // so 33.336 rounds up to 33.34.
        assertEquals("1,234,567.5", AppUtils.formatThousands(1234567.5));
        assertEquals("12", AppUtils.formatThousands(12.0));
        assertEquals("0.01", AppUtils.formatThousands(0.006));
        assertEquals("0.50", AppUtils.formatTwoDecimals(0.5));
        assertEquals("1234567.00", AppUtils.formatTwoDecimals(1234567));
        assertEquals("33.34", AppUtils.formatTwoDecimals(33.336));
    }
}
