/*
 * A content provider that runs the shared MidSrcContentProvider logic against the contacts-lite
 * sync module, which it gets using the application context.
 */
package cn.yf.tecw501.contactslite;

import cn.yf.tecw501.services.SyncModule;
import cn.yf.tecw501.services.mid.MidSrcContentProvider;

public class ContactsLiteMidSrcContentProvider extends MidSrcContentProvider {

    @Override
    public SyncModule getSyncModule() {
        return ContactsLiteModule.getInstance(getContext().getApplicationContext());
    }

}
