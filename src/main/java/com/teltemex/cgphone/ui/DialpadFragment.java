package com.teltemex.cgphone.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltemex.cgphone.AccountStatusMonitor;
import com.teltemex.cgphone.R;
import com.teltemex.cgphone.account.Updatable;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.BaseFragment;
import com.teltemex.cgphone.calls.CallService;
import com.teltemex.cgphone.contacts.ContactDetailsDialog;
import com.teltemex.cgphone.contacts.ContactStore;
import com.teltemex.cgphone.contacts.impl.AndroidContactStore;
import com.teltemex.cgphone.support.StringCallback;
import com.teltemex.cgphone.ui.components.PhoneKeypadFragment;
import com.teltemex.cgphone.verify.Verifiable;
import com.dorsarex.voipengine.util.SipUri;

/**
 * The typed dial string is kept in the arguments bundle, which survives fragment recreation.
 * Account status changes arrive through Updatable.
 */
public class DialpadFragment extends BaseFragment implements Updatable {

    // key for saving the dial string across life-cycle events
    private final static String DIAL_STRING_KEY = DialpadFragment.class.getSimpleName() + ".lastDialString";
    private AccountStatusMonitor account;
    private AppBootstrap bootstrap;
    /**
     * While this is empty, the add-to-contacts button does nothing.
     */
    private String domain = "";
    /**
     * Set when the add button is tapped. It is read later by the context menu and by the contact
     * picker result.
     */
    private String peerSipAddress = "";
    private Verifiable networkChecker;
    private StringCallback dialHandler;
    private ContactStore contactSaver;
    private TextView accountStatus;

    /**
     * Must be created through this factory, because onCreateView, onResume and onPause all read or
     * write the arguments bundle.
     */
    public static DialpadFragment newInstance() {
        DialpadFragment dialpadFragment = new DialpadFragment();
        Bundle bundle = new Bundle();
        bundle.putString(DIAL_STRING_KEY, "");
        dialpadFragment.setArguments(bundle);
        return dialpadFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // restore the previous dial string
        String dialString = getArguments().getString(DIAL_STRING_KEY);
        final ImageButton dial_button = (ImageButton) getActivity().findViewById(R.id.dialpad_dial_button);
        // A stored dial string leaves the button state unchanged; with none, dialing is disabled.
        if (dialString != null && !"".equals(dialString)) {
            // NO-OP
        } else {
            dial_button.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // save the current dial string in case we are about to be recycled
        final TextView numberText = (TextView) getActivity().findViewById(R.id.dialpad_numberText);
        // Writes into the arguments rather than the saved state, so the string is restored in
        // onCreateView and onResume.
        getArguments().putString(DIAL_STRING_KEY, numberText.getText().toString());
    }

    /**
     * Displays the account registration status, or an initializing notice until the app
     * is fully initialized
     */
    private void updateAccountStatus() {
        // Can be reached from an account listener after detachment, when the resources and views
        // are not usable.
        if (!isAdded()) return;
        if (!bootstrap.initialized) {
            accountStatus.setText(R.string.app_initializing);
            return;
        }
        // grab the account sip address if we are initialized

        String sip = account.getSipAddress();
        if (networkChecker.isValid()) {
            accountStatus.setText(sip);
        } else {
            // Marks a missing network by colouring the entire address red.
            Spannable spannable = new SpannableString(sip);
            ForegroundColorSpan style = new ForegroundColorSpan(getResources().getColor(R.color.error_red));
            spannable.setSpan(style, 0, spannable.length(), 0);
            accountStatus.setText(spannable);
        }

        int statusIconId = (bootstrap.initialized && account.isOnline()) ?
                R.drawable.ic_account_registered : R.drawable.ic_account_unregistered;

        accountStatus.setCompoundDrawablesWithIntrinsicBounds(statusIconId, 0, 0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialpad, container, false);

        accountStatus = (TextView) v.findViewById(R.id.dialpad_account_status);

        // The picker's answer can reach a fragment that the system has recreated meanwhile.
        if (savedInstanceState != null)
            peerSipAddress = savedInstanceState.getString("PEER_SIP_ADDRESS", "");

        // The keypad goes through the activity's fragment manager, and each time this view is
        // created a new instance replaces the keypads held for its container, restored ones
        // included. The commit runs later, so the listener set below is in place before the
        // keypad is shown.
        final PhoneKeypadFragment keypadFragment = new PhoneKeypadFragment();
        // Me need to add the keypad once the view has been created since we are in a fragment
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.dialpad_keypad_fragment, keypadFragment);
        transaction.commit();

        // get references to the digits display in case we need to adjust any formatting
        final ImageView top = (ImageView) v.findViewById(R.id.dialpad_top);
        final ImageView top_bg = (ImageView) v.findViewById(R.id.dialpad_top_bg);
        final TextView numberText = (TextView) v.findViewById(R.id.dialpad_numberText);
        final LinearLayout delete_button = (LinearLayout) v.findViewById(R.id.dialpad_delete);
        final LinearLayout add_button = (LinearLayout) v.findViewById(R.id.dialpad_add_to_contacts);
        final ImageButton dial_button = (ImageButton) v.findViewById(R.id.dialpad_dial_button);
        // just grab the first view's text size for checking the size on updates
        final float orig_size = numberText.getTextSize();

        // restore the last dial string if pressent
        String dialString = getArguments().getString(DIAL_STRING_KEY);
        if (!"".equals(dialString)) {
            // swap out the main background with the background view
            top.setVisibility(View.INVISIBLE);
            top_bg.setVisibility(View.VISIBLE);
            numberText.setVisibility(View.VISIBLE);
            delete_button.setVisibility(View.VISIBLE);
            add_button.setVisibility(View.VISIBLE);
            numberText.setText(dialString);
        }

        contactSaver = new AndroidContactStore(getActivity());

        // The handler is called before the length check, so it receives the combined string even
        // when the display is not updated.
        keypadFragment.listener = new PhoneKeypadFragment.KeypadListener() {
            @Override
            public void onKeyPressed(final String keypadValue) {
                String currentText = numberText.getText().toString();
                String dialString = currentText + keypadValue;
                // pass the new dial string on to the handler
                if (dialHandler != null) dialHandler.accept(dialString);
                // puts a limit on the max length of the dial string
                if (currentText.length() < 20) {
                    // swap out the main background with the background view
                    top.setVisibility(View.INVISIBLE);
                    top_bg.setVisibility(View.VISIBLE);
                    numberText.setVisibility(View.VISIBLE);
                    delete_button.setVisibility(View.VISIBLE);
                    add_button.setVisibility(View.VISIBLE);
                    numberText.setText(dialString);
                }
                // enable the call dial_button
                dial_button.setEnabled(true);
            }
        };

        // support a delete button
        delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove one by one
                String dialString = numberText.getText().toString();
                int len = dialString.length();
                // An empty display yields "" instead of a negative substring.
                if (len > 0) {
                    dialString = dialString.substring(0, len - 1);
                } else {
                    dialString = "";
                }
                numberText.setText(dialString);
                if (dialString.length() == 0) {
                    // swap out the main background with the background view
                    top.setVisibility(View.VISIBLE);
                    top_bg.setVisibility(View.INVISIBLE);
                    numberText.setVisibility(View.INVISIBLE);
                    // reset the text size on the display
                    numberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
                    delete_button.setVisibility(View.INVISIBLE);
                    add_button.setVisibility(View.INVISIBLE);
                    // disable interactions while blank
                    dial_button.setEnabled(false);
                }
                // keep checking the number of lines remaining and go backwards
                while (numberText.getTextSize() < orig_size && numberText.getLineCount() == 1) {
                    numberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberText.getTextSize() + 4);
                }
            }
        });

        // Returning true consumes the long press, so the single-character click does not also
        // fire.
        delete_button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // remove the whole thing
                numberText.setText("");
                // swap out the main background with the background view
                top.setVisibility(View.VISIBLE);
                top_bg.setVisibility(View.INVISIBLE);
                numberText.setVisibility(View.INVISIBLE);
                // reset the text size on the display
                numberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
                delete_button.setVisibility(View.INVISIBLE);
                add_button.setVisibility(View.INVISIBLE);
                // disable interactions while blank
                dial_button.setEnabled(false);
                return true;
            }
        });

        // attach a listener to shrink the digits until they fit
        final ViewTreeObserver vto = numberText.getViewTreeObserver();
        // The listener fires on every layout pass. Each 4px shrink triggers another layout, so the
        // size keeps dropping until the text fits on one line. For example, 60px on two lines
        // becomes 56px, then 52px, and so on. There is no lower limit.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int lines = numberText.getLineCount();
                // decrement when we get to two lines
                if (lines > 1) {
                    numberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberText.getTextSize() - 4);
                }
            }
        });

        // dial strings containing '*' or '#' are not sent to the call service
        dial_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentDialString = numberText.getText().toString();
                // Strings containing '*' or '#' are not sent, but the display is still cleared
                // below.
                if (!currentDialString.contains("*") && !currentDialString.contains("#")) {
                    Intent callServiceIntent = new Intent(getActivity(), CallService.class);
                    // the first extra specifies the type of action
                    callServiceIntent.putExtra(CallService.ExtraKey.EVENT.key, CallService.ServiceAction.USER_DIAL.action);
                    // the second bit is the data for the specified action, in this case the address or contact to dial
                    callServiceIntent.putExtra(CallService.ExtraKey.DIAL_STRING.key, currentDialString);
                    // Started from the application context so the service does not depend on this
                    // activity.
                    getActivity().getApplicationContext().startService(callServiceIntent);
                }
                // swap out the main background with the dialpad imageview
                numberText.setText("");
                // reset the text size on the display
                numberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);

                top.setVisibility(View.VISIBLE);
                top_bg.setVisibility(View.INVISIBLE);
                numberText.setVisibility(View.INVISIBLE);
                delete_button.setVisibility(View.INVISIBLE);
                add_button.setVisibility(View.INVISIBLE);
                // disable interactions while blank
                dial_button.setEnabled(false);
            }
        });

        // this should do nothing
        add_button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // offer to save the dialed address as a contact
        add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without an account domain no address can be built, so the menu is not offered.
                if (TextUtils.isEmpty(domain)) {
                    return;
                }
                // build the sips address from the dialed extension and the account domain
                final String ext = numberText.getText().toString();
                // Kept in a field because the menu choice and the picker result arrive in later
                // callbacks.
                peerSipAddress = SipUri.create(ext, domain).getSipsUri();

                // offers to add this sip address to a new or an existing contact
                getActivity().openContextMenu(add_button);
            }
        });


        // register this button as a subject of the contextual menu presented below
        registerForContextMenu(add_button);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PEER_SIP_ADDRESS", peerSipAddress);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the add button gets this menu.
        if (v.getId() == R.id.dialpad_add_to_contacts) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.dialpad_add_contact, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_contact_new:
                // show the contact details dialog for editing
                ContactDetailsDialog contactDetailsDialog = new ContactDetailsDialog();
                contactDetailsDialog.store = contactSaver;
                Bundle args = new Bundle();
                args.putString("PEER_SIP_ADDRESS", peerSipAddress);
                contactDetailsDialog.setArguments(args);
                contactDetailsDialog.show(getFragmentManager(), "Contacts");
                return true;
            case R.id.menu_contact_existing:
                // launch a new picker activity for an address in the contacts present on the device
                Intent contactPicker = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPicker, CONTACT_PICK_EVENT);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    // request code of the contact picker
    private static final int CONTACT_PICK_EVENT = 13370;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // here we handle the result of the contact picking activity
        if (requestCode == CONTACT_PICK_EVENT) {
            // A cancelled pick changes nothing. On success, the last path segment of the picked
            // contact URI identifies the contact.
            if (resultCode == Activity.RESULT_OK) {
                // get the picked contact uri
                Uri contactUri = intent.getData();
                contactSaver.updateSipAddress(contactUri.getLastPathSegment(), peerSipAddress);
            }
        } else {
            // otherwise continue
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Account listener callback; redraws the status line only. The domain is not refreshed here.
     */
    @Override
    public final void update() {
        updateAccountStatus();
    }

    /**
     * Pairs with the addListener call in onReady.
     */
    @Override
    public final void onStopped() {
        account.removeListener(this);
    }

    @Override
    public final void onReady(final AppBootstrap appBootstrap) {
        // All fields must be set before updateAccountStatus runs, since it reads account and
        // networkChecker.
        bootstrap = appBootstrap;
        account = appBootstrap.accountController;
        domain = account.getDomain();
        networkChecker = appBootstrap.networkChecker;
        dialHandler = appBootstrap.environment.getCommandHandler();
        // add this component as a listener for account status updates
        account.addListener(this);
        // handle an update immediately
        updateAccountStatus();
    }
}
