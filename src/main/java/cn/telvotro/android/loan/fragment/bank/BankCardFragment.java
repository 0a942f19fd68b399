/*
 * Add-bank-card page: the user types a card number, which is grouped into blocks of four while
 * typing. Submit strips the spaces and asks the server to check the number, and a successful check
 * opens BankInfoFragment with the check result and the number. loadData fetches an optional note
 * after a 100 ms delay, and initViews shows the stored user name and attaches the formatting
 * watcher. When the info page returns result code 1002, this page passes 1002 up and closes, which
 * is what makes BankListFragment reload its list.
 */
package cn.telvotro.android.loan.fragment.bank;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BankCheckListEntity;
import cn.telvotro.android.loan.entity.BankConfig;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.fragment.BaseFragment;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.Map;
import java.util.TreeMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 添加银行卡
 */
@ContentView(R.layout.fragment_bank)
public class BankCardFragment extends BaseFragment {

    @ViewInject(R.id.nameTv)
    private TextView nameView;
    @ViewInject(R.id.noteTv)
    private TextView noteView;
    @ViewInject(R.id.cardEdt)
    private EditText cardInput;

    /**
     * Only the submit button has a case; a click on the card field matches nothing.
     */
    @Event({R.id.submitBtn, R.id.cardEdt})
    private void onBtnClick(View view) {
        switch (view.getId()) {
            case R.id.submitBtn:
                submit();
                break;
        }
    }

    /**
     * Returns true when a check request was sent. Returns false when the field was empty, in which
     * case the user gets a toast and the keyboard opens on the field.
     */
    private boolean submit() {
        String bankCard = cardInput.getText().toString().trim();

        if (AppUtils.isEmpty(bankCard)) {
            ToastUtil.showToast(getActivity(), R.string.hint_enter_bank_card);
            AppUtils.showInputMethod(cardInput);
        } else {
            AppUtils.hideKeyboard(getActivity());
            // The grouping spaces added by the watcher are removed before sending, e.g. "1234 5678
            // 9" becomes "123456789".
            bankCard = bankCard.replace(" ", "");
            bindCard(bankCard);
            return true;
        }
        return false;

    }

    /**
     * 获得银行卡提示语
     */
    private void loadConfig() {
        TreeMap<String, String> params = new TreeMap<>();
        // The note view stays hidden unless the server returns a non-empty note; failures are
        // ignored.
        ApiClient.getForm("user/bank_cards/config", params, new EntityProgressCallback<BankConfig>(getActivity()) {
            @Override
            public void doFailure(BaseEntity entity) {
            }

            @Override
            public void doSuccess(BankConfig entity) {
                if (entity != null && AppUtils.isNotEmpty(entity.note)) {
                    noteView.setText(entity.note);
                    noteView.setVisibility(View.VISIBLE);
                }
            }

        });

    }

    /**
     * 绑定银行卡
     */
    private void bindCard(final String bankCard) {
        // bankCard is final so the success callback can pass the same spaceless number on as
        // card_no.
        Map<String, String> params = new TreeMap<>();
        params.put("card_no", bankCard);

        ApiClient.getForm("user/bank_cards/check", params, new EntityProgressCallback<BankCheckListEntity>(getActivity()) {
            @Override
            public void doFailure(BaseEntity entity) {
                ToastUtil.showToast(getActivity(), entity.getMsg());
            }

            @Override
            public void doSuccess(BankCheckListEntity entity) {
                // A null entity in the success callback is treated as an unknown error instead of
                // opening the next page.
                if (entity != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("className", BankInfoFragment.class.getName());
                    bundle.putSerializable("arg0", entity);
                    bundle.putSerializable("card_no", bankCard);
                    SubPageAct.start(BankCardFragment.this, bundle);
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }
        });
    }

    @Override
    protected void loadData() {
        super.loadData();
        //延迟100毫秒
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // loadConfig runs on the looper of the thread that called loadData, 100 ms later,
                // not inside loadData itself.
                loadConfig();
            }
        }, 100);

    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_bank);
        // A missing userName shows as empty text.
        nameView.setText(PrefsUtil.getStringOrDefault("userName", ""));

        // 输入时每4位数字插入一个空格
        cardInput.addTextChangedListener(new TextWatcher() {
            // State shared by the three callbacks of one edit. previousLength comes from
            // beforeTextChanged, and currentLength and needFormat from onTextChanged. digits holds
            // the full new text that afterTextChanged reformats.
            int previousLength = 0;
            int currentLength = 0;
            boolean needFormat = false;
            int cursorPos = 0;
            private StringBuffer digits = new StringBuffer();
            private char[] charBuffer;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The old length is taken before the edit, for comparison afterwards.
                previousLength = charSequence.length();
                // Clearing here means digits holds only the text of the current edit once
                // onTextChanged appends it.
                if (digits.length() > 0) {
                    digits.delete(0, digits.length());
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                currentLength = charSequence.length();
                digits.append(charSequence.toString());
                // Formatting is wanted only when the length changed and is above 3. The nested
                // change caused by cardInput.setText below arrives while needFormat is still true,
                // so the !needFormat test sets it back to false and the watcher does not reformat
                // its own output.
                if (currentLength != previousLength && currentLength > 3 && !needFormat) {
                    needFormat = true;
                } else {
                    needFormat = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (needFormat) {
                    // The cursor is read before the text is rebuilt, as an offset into the old
                    // text with its old spaces.
                    cursorPos = cardInput.getSelectionEnd();
                    // All spaces are removed first; the index advances only when nothing was
                    // deleted, so adjacent spaces are not skipped.
                    for (int index = 0; index < digits.length(); ) {
                        char character = digits.charAt(index);
                        if (character == ' ') {
                            digits.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }
                    // A space goes at every index where index % 5 == 4, because each group is four
                    // digits plus a space. "123456789" becomes "1234 56789" at index 4, then "1234
                    // 5678 9" at index 9. No trailing space is added, because the loop ends before
                    // the index reaches the length.
                    for (int index = 0; index < digits.length(); index++) {
                        if (index % 5 == 4) {
                            digits.insert(index, ' ');
                        }
                    }
                    // The cursor stays right after the same digits, so only spaces before the last of
                    // them move it. Typing a 5th digit after "1234" puts it at 6 in "1234 5", not 5;
                    // a digit typed before a group's end leaves the new spaces after the cursor.
                    int digitsBefore = 0;
                    // Counted in editable, the text before reformatting, so old spaces anywhere
                    // are ignored.
                    for (int index = 0; index < cursorPos; index++) {
                        if (editable.charAt(index) != ' ') {
                            digitsBefore++;
                        }
                    }
                    // Each full group of four before the cursor adds one space, except when it
                    // ends at the cursor. For example, 8 digits give 8 + 7/4 = 9, right after
                    // "1234 5678", and 0 digits give 0.
                    cursorPos = digitsBefore + Math.max(digitsBefore - 1, 0) / 4;
                    charBuffer = new char[digits.length()];
                    digits.getChars(0, digits.length(), charBuffer, 0);
                    String str = digits.toString();
                    // Clamped so setSelection gets an offset within the new text, from 0 to its
                    // length.
                    if (cursorPos > str.length()) {
                        cursorPos = str.length();
                    } else if (cursorPos < 0) {
                        cursorPos = 0;
                    }
                    // This setText runs the watcher again; the needFormat test in onTextChanged
                    // keeps that nested pass from formatting.
                    cardInput.setText(str);
                    Selection.setSelection(cardInput.getText(), cursorPos);
                    needFormat = false;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the info page returns 1002, this page passes the same code on and finishes, so
        // BankListFragment's onActivityResult sees 1002 and reloads its list.
        if (resultCode == 1002) {
            getActivity().setResult(1002);
            getActivity().finish();
        }
    }
}
