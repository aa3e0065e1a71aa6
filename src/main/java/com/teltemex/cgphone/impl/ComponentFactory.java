/*
 * Supplies the collaborators behind ComponentProvider from the Android context given to the
 * constructor. Each call to the presenter, name resolver, database helper or query builder getters
 * builds a new object. The security state holder is the exception: it is created once with the
 * factory, and getSecurityState returns that same instance every time, so all callers share its
 * state.
 */
package com.teltemex.cgphone.impl;

import android.content.Context;

import com.teltemex.cgphone.ComponentProvider;
import com.teltemex.cgphone.SecurityStateHolder;
import com.teltemex.cgphone.chat.db.ChatDatabaseHelper;
import com.teltemex.cgphone.contacts.ContactPresenter;
import com.teltemex.cgphone.contacts.ContactView;
import com.teltemex.cgphone.contacts.impl.AndroidContactActions;
import com.teltemex.cgphone.contacts.impl.ContactPresenterImpl;
import com.teltemex.cgphone.contacts2.ContactNameResolver;
import com.teltemex.cgphone.ui.ContactDetailsFragment;
import com.dorsarex.voipengine.util.DisplayNameResolver;

import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteQueryBuilder;

public final class ComponentFactory implements ComponentProvider {
    /**
     * Created once per factory and never replaced, so every caller of getSecurityState sees the
     * same holder.
     */
    private final SecurityStateHolder securityState = new SecurityStateHolder();
    private final Context context;

    public ComponentFactory(Context context) {
        this.context = context;
    }

    @Override
    public final ContactPresenter createContactPresenter(ContactView contactView) {
        // The view must be a ContactDetailsFragment, or the cast throws ClassCastException; its
        // activity backs the contact actions.
        return new ContactPresenterImpl(new AndroidContactActions(((ContactDetailsFragment) contactView).getActivity()), contactView);
    }

    @Override
    public final DisplayNameResolver getDisplayNameResolver() {
        return new ContactNameResolver(this.context.getContentResolver());
    }

    @Override
    public final SQLiteOpenHelper getDatabase() {
        // A new helper on every call, so callers do not share an open helper through this factory.
        return new ChatDatabaseHelper(this.context);
    }

    @Override
    public final SQLiteQueryBuilder getQueryBuilder() {
        return new SQLiteQueryBuilder();
    }

    @Override
    public final SecurityStateHolder getSecurityState() {
        return this.securityState;
    }
}
