/*
 * Holds a list of IDName banks, the checked bank, a sub-bank flag and a note.
 */
package cn.telvotro.android.loan.entity;

import java.util.List;

public class BankCheckListEntity extends BaseEntity {

    public List<IDName> banks;
    public boolean is_subbank;
    public IDName check_bank;
    public String note;
}
