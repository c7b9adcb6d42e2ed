/*
 * Transaction for the "GENERAL" module that adds no behaviour: onStart passes the incoming records
 * straight to the base class.
 */
package cn.yf.tecw501.generalsettings;

import cn.yf.tecw501.Transaction;
import cn.yf.tecw501.data.Projo;

import java.util.ArrayList;

public class GeneralsettingsTransaction extends Transaction {
    
    @Override
    public void onStart(ArrayList<Projo> datas) {
        super.onStart(datas);
    }
    
}
