/*
 * Interface that supplies the contact presenter for a view, the SQLCipher database helper and
 * query builder, the display-name resolver and the SecurityStateHolder.
 */
package com.teltemex.cgphone;

import com.teltemex.cgphone.contacts.ContactPresenter;
import com.teltemex.cgphone.contacts.ContactView;
import com.dorsarex.voipengine.util.DisplayNameResolver;

import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteQueryBuilder;

public interface ComponentProvider {

    ContactPresenter createContactPresenter(ContactView contactView);

    SQLiteOpenHelper getDatabase();

    DisplayNameResolver getDisplayNameResolver();

    SecurityStateHolder getSecurityState();

    SQLiteQueryBuilder getQueryBuilder();

}
