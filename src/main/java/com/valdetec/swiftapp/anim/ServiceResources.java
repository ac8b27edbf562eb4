/*
 * Keeps one process-wide cache of service category label arrays and drawables, loaded from app
 * resources, and maps a Codes.ServiceCategory to its labels or icon. initInstance must run first
 * with an Activity; only that call creates the instance, while getInstance merely returns it and
 * logs when it is still null. Every cache field is static and filled once by the private
 * constructor. The lookups are switches over the category, and most fall back to the pet care
 * entries for unlisted values.
 */
package com.valdetec.swiftapp.anim;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.valdetec.lib.util.Codes;
import com.valdetec.swiftapp.R;

@SuppressWarnings("unused")
public class ServiceResources {

    /**
     * Created only by initInstance and never cleared, so later initInstance calls with a different
     * Activity get back the first instance.
     */
    private static ServiceResources instance = null;

    private static String tag;
    /**
     * First-level label arrays, indexed by subCat1 in getCategoryName; tutoringCats2 and
     * tutoringMusicCats hold the second-level tutoring labels indexed by subCat2.
     */
    private static String[] petCareCats;
    private static String[] tutoringCats;
    private static String[] tutoringCats2;
    private static String[] tutoringMusicCats;
    private static String[] cleanerCats;
    private static String[] landscapeCats;
    private static String[] childCareCats;
    private static String[] helperCats;
    private static String[] handymanCats;
    private static String[] electricianCats;
    private static String[] plumberCats;

    /**
     * One icon per service category, chosen by getIcon.
     */
    private static Drawable petCareIcon;
    private static Drawable childCareIcon;
    private static Drawable landscapeIcon;
    private static Drawable helperIcon;
    private static Drawable tutoringIcon;
    private static Drawable cleanerIcon;
    private static Drawable handymanIcon;
    private static Drawable plumberIcon;
    private static Drawable electricianIcon;

    /**
     * Request and service action icons, filled by loadActionIcons.
     */
    private static Drawable cancelIcon;
    private static Drawable completeIcon;
    private static Drawable assignIcon;
    private static Drawable acceptIcon;
    private static Drawable declineIcon;

    private static Drawable searchIcon;
    private static Drawable feedbackIcon;
    private static Drawable photoIcon;
    private static Drawable galleryIcon;
    private static Drawable mapIcon;
    private static Drawable locationIcon;
    private static Drawable instMsgIcon;
    private static Drawable updateIcon;
    private static Drawable copyIcon;

    private static Drawable conflictIcon;
    private static Drawable alertIcon;
    private static Drawable arrowUp;
    private static Drawable arrowDown;
    private static Drawable arrowLeft;
    private static Drawable arrowRight;

    /**
     * Loads the drawables first, then the string arrays; since the targets are static, the loaded
     * values belong to the class rather than to this object.
     */
    private ServiceResources(Activity ctx) {
        tag = getClass().getSimpleName();

        loadIcons(ctx);
        loadActionIcons(ctx);
        petCareCats = ctx.getResources().getStringArray(R.array.PetCareCat1);
        tutoringCats = ctx.getResources().getStringArray(R.array.TutoringCat1);
        tutoringCats2 = ctx.getResources().getStringArray(R.array.TutoringCat2);
        tutoringMusicCats = ctx.getResources().getStringArray(R.array.TutoringCat2Music);
        cleanerCats = ctx.getResources().getStringArray(R.array.CleanerCat1);
        landscapeCats = ctx.getResources().getStringArray(R.array.LandscapeCat1);
        childCareCats = ctx.getResources().getStringArray(R.array.ChildCareCat1);
        helperCats = ctx.getResources().getStringArray(R.array.HelperCat1);
        handymanCats = ctx.getResources().getStringArray(R.array.HandymanCat1);
        electricianCats = ctx.getResources().getStringArray(R.array.ElectricianCat1);
        plumberCats = ctx.getResources().getStringArray(R.array.PlumberCat1);
    }

    /**
     * Returns null while initInstance has not run, so callers must check the result before use.
     */
    public static ServiceResources getInstance() {
        if (instance == null) {
            Log.i("SwiftApp", tag + ".SaRes()--->NOT INITIALIZED!");
        }
        return instance;
    }

    /**
     * Lazy creation on the first call; the ctx argument is ignored once an instance exists.
     */
    public static ServiceResources initInstance(Activity ctx) {
        if (instance == null) {
            instance = new ServiceResources(ctx);
        }
        return instance;
    }

    private void loadIcons(Activity ctx) {
        petCareIcon = ctx.getDrawable(R.drawable.ic_rsrc_type_petcare);
        childCareIcon = ctx.getDrawable(R.drawable.ic_rsrc_type_childcare);
        landscapeIcon = ctx.getDrawable(R.drawable.ic_rsrc_type_landscape);
        helperIcon = ctx.getDrawable(R.drawable.ic_rsrc_type_helper);
        tutoringIcon = ctx.getDrawable(R.drawable.ic_rsrc_type_tutoring);
        cleanerIcon = ctx.getDrawable(R.drawable.ic_rsrc_type_cleaner);
        handymanIcon = ctx.getDrawable(R.drawable.ic_rsrc_type_handyman);
        plumberIcon = ctx.getDrawable(R.drawable.ic_rsrc_type_plumber);
        electricianIcon = ctx.getDrawable(R.drawable.ic_rsrc_type_electrician);
    }

    private void loadActionIcons(Activity ctx) {
        cancelIcon = ctx.getDrawable(R.drawable.ic_req_cancel);
        completeIcon = ctx.getDrawable(R.drawable.ic_svc_complete);
        assignIcon = ctx.getDrawable(R.drawable.ic_svc_assign);
        acceptIcon = ctx.getDrawable(R.drawable.ic_req_notice_accept);
        declineIcon = ctx.getDrawable(R.drawable.ic_req_notice_decline);

        searchIcon = ctx.getDrawable(R.drawable.ic_svc_req_search);
        feedbackIcon = ctx.getDrawable(R.drawable.ic_svc_feedback);
        photoIcon = ctx.getDrawable(R.drawable.ic_svc_photo);
        galleryIcon = ctx.getDrawable(R.drawable.ic_svc_gallery);
        mapIcon = ctx.getDrawable(R.drawable.ic_map);
        locationIcon = ctx.getDrawable(R.drawable.ic_svc_loc);
        instMsgIcon = ctx.getDrawable(R.drawable.ic_inst_msg);
        updateIcon = ctx.getDrawable(R.drawable.ic_upd);
        copyIcon = ctx.getDrawable(R.drawable.ic_copy);

        conflictIcon = ctx.getDrawable(R.drawable.ic_conflict);
        alertIcon = ctx.getDrawable(R.drawable.ic_alert);
        arrowUp = ctx.getDrawable(R.drawable.ic_arrow_up);
        arrowDown = ctx.getDrawable(R.drawable.ic_arrow_down);
        arrowLeft = ctx.getDrawable(R.drawable.ic_arrow_left);
        arrowRight = ctx.getDrawable(R.drawable.ic_arrow_right);
    }

    /**
     * subCat1 indexes the category's first-level array, and only TUTORING also uses subCat2,
     * joining two labels with ", "; an index outside an array's bounds throws
     * ArrayIndexOutOfBoundsException, and unlisted categories give "".
     */
    public String getCategoryName(Codes.ServiceCategory svcCat, int subCat1, int subCat2) {
        String text;
        switch(svcCat) {
            case PET_CARE:
                text = petCareCats[subCat1];
                break;
            case TUTORING:
                // subCat1 value 3 selects the music second-level list; e.g. TUTORING with subCat1
                // 3 and subCat2 0 yields tutoringCats[3] + ", " + tutoringMusicCats[0], while
                // subCat1 2 would use tutoringCats2 instead.
                text = (subCat1 == 3) ?
                        tutoringCats[subCat1] + ", " + tutoringMusicCats[subCat2] :
                        tutoringCats[subCat1] + ", " + tutoringCats2[subCat2];
                break;
            case CLEANER:
                text = cleanerCats[subCat1];
                break;
            case LANDSCAPE:
                text = landscapeCats[subCat1];
                break;
            case CHILD_CARE:
                text = childCareCats[subCat1];
                break;
            case HELPER:
                text = helperCats[subCat1];
                break;
            case HANDYMAN:
                text = handymanCats[subCat1];
                break;
            case ELECTRICIAN:
                text = electricianCats[subCat1];
                break;
            case PLUMBER:
                text = plumberCats[subCat1];
                break;
            default:
                text = "";
        }
        return text;
    }

    /**
     * Returns the cached array itself, not a copy, so any change a caller makes to it alters later
     * lookups; for TUTORING only the first-level list is given.
     */
    public String[] getCategories(Codes.ServiceCategory svcCat) {
        String[] text;
        switch(svcCat) {
            case PET_CARE:
                text = petCareCats;
                break;
            case TUTORING:
                text = tutoringCats;
                break;
            case CLEANER:
                text = cleanerCats;
                break;
            case LANDSCAPE:
                text = landscapeCats;
                break;
            case CHILD_CARE:
                text = childCareCats;
                break;
            case HELPER:
                text = helperCats;
                break;
            case HANDYMAN:
                text = handymanCats;
                break;
            case ELECTRICIAN:
                text = electricianCats;
                break;
            case PLUMBER:
                text = plumberCats;
                break;
            default:
                text = petCareCats;
        }
        return text;
    }

    /**
     * Every caller receives the same Drawable object for a category, so changes to its state are
     * seen by all of them; unlisted categories get the pet care icon.
     */
    public Drawable getIcon(Codes.ServiceCategory svcCat) {
        Drawable icon;
        switch(svcCat) {
            case PET_CARE:
                icon = petCareIcon;
                break;
            case TUTORING:
                icon = tutoringIcon;
                break;
            case CLEANER:
                icon = cleanerIcon;
                break;
            case LANDSCAPE:
                icon = landscapeIcon;
                break;
            case CHILD_CARE:
                icon = childCareIcon;
                break;
            case HELPER:
                icon = helperIcon;
                break;
            case HANDYMAN:
                icon = handymanIcon;
                break;
            case ELECTRICIAN:
                icon = electricianIcon;
                break;
            case PLUMBER:
                icon = plumberIcon;
                break;
            default:
                icon = petCareIcon;
        }
        return icon;
    }
}
