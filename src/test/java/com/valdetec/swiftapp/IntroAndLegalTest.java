/*
 * Checks the first-run intro and the legal pages. With no user, starting MainAct asks for
 * SaWelcomeAct, whose three-page pager ends on a quick guide whose label finishes it. The legal
 * pages open from the sign-in screen's two labels and, once signed in, from the menu. The terms
 * page has a terms text view and the privacy page has none.
 */
package com.valdetec.swiftapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.valdetec.swiftapp.activity.MainAct;
import com.valdetec.swiftapp.activity.SaWelcomeAct;
import com.valdetec.swiftapp.svcreq.LegalFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The intro pages on a device with no user; the privacy policy and the terms of service.
 */
public class IntroAndLegalTest extends AppTestBase {

    @Test
    public void introPagesShowUntilTheGuidesLastLabelClosesThem() throws Exception {
        MainAct main = startMainAct().get();
        // Robolectric records started activities instead of launching them, so the intent is
        // captured and the welcome activity is built from it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SaWelcomeAct.class.getName(), next.getComponent().getClassName());

        SaWelcomeAct intro = Robolectric.buildActivity(SaWelcomeAct.class, next).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.saWelcomeActVp);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Quick Guide", pager.getAdapter().getPageTitle(2));
        // Index 2 is the last of the three pages, the quick guide.
        pager.setCurrentItem(2);
        shownIn(main);
        tap(intro.findViewById(R.id.saGetStartedFragLetGoTv));
        // The label closes the intro by finishing its activity.
        assertTrue(intro.isFinishing());
    }

    @Test
    public void legalPagesOpenFromTheSignInLabelsAndTheMenu() throws Exception {
        // No account: the sign-in screen stays, with its legal labels.
        MainAct act = startMainAct().get();
        // Waits for the sign-in button to be enabled before the legal labels are tapped.
        waitFor(() -> act.findViewById(R.id.mainActSignInBtn).isEnabled());
        tap(act.findViewById(R.id.mainActConditionOfUseTv));
        TextView tos = (TextView) shownIn(act).getView().findViewById(R.id.legalTosBtTosTv);
        // The terms page is recognised by a phrase in its text.
        assertTrue(tos.getText().toString().contains("Commercial Entity User Agreement"));
        back(act);
        tap(act.findViewById(R.id.mainActPrivacyPolicyTv));
        assertTrue(shownIn(act) instanceof LegalFragment);
        // The privacy page has no terms view, which is how the two pages are told apart.
        assertTrue(shownIn(act).getView().findViewById(R.id.legalTosBtTosTv) == null);
        assertEquals(act.getString(R.string.valPrivacyPolicy),
                ((TextView) shownIn(act).getView().findViewById(R.id.legalPrivacyPolicyTv)).getText().toString());

        addAccount("ivy@example.com", "Ivy Chen");
        MainAct signedIn = signIn();
        // Signed in, the same terms page is reached from the menu item.
        shadowOf(signedIn).clickMenuItem(R.id.abMnLegalConditionOfUseItem);
        assertTrue(shownIn(signedIn).getView().findViewById(R.id.legalTosBtTosTv) != null);
    }
}
