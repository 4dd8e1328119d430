/*
 * Describes a story category as a drawable resource id, a localized title and a numeric id, and
 * builds those descriptions for ids 0 through 9. generateCategoryList returns all ten in id order,
 * while getCategoryById builds the entry for one id and falls back to id 9 for anything else. Both
 * look up drawables named img0 to img9 in the app's own package and read titles from string
 * resources, so they need a Context and must keep the same image, title and id pairings.
 */
package zennetro.myscarystory.utils;

import android.content.Context;

import zennetro.myscarystory.R;

import java.util.ArrayList;

public class CategoryVM {

    /**
     * Drawable resource id found by name at runtime; getIdentifier returns 0 when no drawable of
     * that name exists, so a missing or renamed image shows up here as 0 rather than as an error.
     */
    private int image;
    private String title;
    /**
     * Numeric id of the category, 0 to 9 for the entries built below, matching its position in
     * generateCategoryList.
     */
    private int categoryNum;

    public CategoryVM(int image, String title, int categoryNum) {
        this.image = image;
        this.title = title;
        this.categoryNum = categoryNum;
    }

    /**
     * Leaves image at 0, title null and categoryNum at 0, so callers must set all three before
     * use.
     */
    public CategoryVM(){}

    public int getCategoryNum() {
        return categoryNum;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public void setCategoryNum(int categoryNum) {
        this.categoryNum = categoryNum;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Builds a new list of new objects on every call, with ten entries whose index equals
     * categoryNum, for example get(3) holds img3, the murders title and 3. Titles come from the
     * Context, so they follow its current locale.
     */
    public static ArrayList<CategoryVM> generateCategoryList(Context context){
        ArrayList<CategoryVM> arrayList = new ArrayList<>();
        // Each entry pairs drawable "imgN" with one string resource and the id N; changing an
        // order or pairing here also needs the same change in getCategoryById.
        arrayList.add(new CategoryVM(
                context.getResources().getIdentifier("img0","drawable", context.getPackageName()),
                context.getString(R.string.category_cursed),
                0));
        arrayList.add(new CategoryVM(
                context.getResources().getIdentifier("img1","drawable", context.getPackageName()),
                context.getString(R.string.category_dreams),
                1));
        arrayList.add(new CategoryVM(
                context.getResources().getIdentifier("img2","drawable", context.getPackageName()),
                context.getString(R.string.category_monsters),
                2));
        arrayList.add(new CategoryVM(
                context.getResources().getIdentifier("img3","drawable", context.getPackageName()),
                context.getString(R.string.category_murders),
                3));
        arrayList.add(new CategoryVM(
                context.getResources().getIdentifier("img4","drawable", context.getPackageName()),
                context.getString(R.string.category_true),
                4));
        arrayList.add(new CategoryVM(
                context.getResources().getIdentifier("img5","drawable", context.getPackageName()),
                context.getString(R.string.category_paranormal),
                5));
        arrayList.add(new CategoryVM(
                context.getResources().getIdentifier("img6","drawable", context.getPackageName()),
                context.getString(R.string.category_places),
                6));
        arrayList.add(new CategoryVM(
                context.getResources().getIdentifier("img7","drawable", context.getPackageName()),
                context.getString(R.string.category_rituals),
                7));
        arrayList.add(new CategoryVM(
                context.getResources().getIdentifier("img8","drawable", context.getPackageName()),
                context.getString(R.string.category_unknown),
                8));
        // Id 9 is the "other" category, which is also what getCategoryById returns for ids outside
        // 0 to 9.
        arrayList.add(new CategoryVM(
                context.getResources().getIdentifier("img9","drawable", context.getPackageName()),
                context.getString(R.string.category_other),
                9));

        return arrayList;
    }

    /**
     * Rebuilds one entry instead of indexing into generateCategoryList, which avoids resolving the
     * other nine resources; for i = 4 it returns img4, the true-stories title and 4, equal in
     * content to generateCategoryList(context).get(4) but a different object.
     */
    public static CategoryVM getCategoryById(int i, Context context){
        switch (i){
            case 0:
                return new CategoryVM(
                        context.getResources().getIdentifier("img0","drawable", context.getPackageName()),
                        context.getString(R.string.category_cursed),
                        0);
            case 1:
                return new CategoryVM(
                        context.getResources().getIdentifier("img1","drawable", context.getPackageName()),
                        context.getString(R.string.category_dreams),
                        1);
            case 2:
                return new CategoryVM(
                        context.getResources().getIdentifier("img2","drawable", context.getPackageName()),
                        context.getString(R.string.category_monsters),
                        2);
            case 3:
                return new CategoryVM(
                        context.getResources().getIdentifier("img3","drawable", context.getPackageName()),
                        context.getString(R.string.category_murders),
                        3);
            case 4:
                return new CategoryVM(
                        context.getResources().getIdentifier("img4","drawable", context.getPackageName()),
                        context.getString(R.string.category_true),
                        4);
            case 5:
                return new CategoryVM(
                        context.getResources().getIdentifier("img5","drawable", context.getPackageName()),
                        context.getString(R.string.category_paranormal),
                        5);
            case 6:
                return new CategoryVM(
                        context.getResources().getIdentifier("img6","drawable", context.getPackageName()),
                        context.getString(R.string.category_places),
                        6);
            case 7:
                return new CategoryVM(
                        context.getResources().getIdentifier("img7","drawable", context.getPackageName()),
                        context.getString(R.string.category_rituals),
                        7);
            case 8:
                return new CategoryVM(
                        context.getResources().getIdentifier("img8","drawable", context.getPackageName()),
                        context.getString(R.string.category_unknown),
                        8);
            case 9:
                return new CategoryVM(
                        context.getResources().getIdentifier("img9","drawable", context.getPackageName()),
                        context.getString(R.string.category_other),
                        9);
            // The result carries categoryNum 9, not the requested id, so for i = 12 or i = -1 the
            // caller gets back 9 and cannot recover what it asked for.
            default:
                // unknown ids fall back to the "other" category
                return new CategoryVM(
                        context.getResources().getIdentifier("img9","drawable", context.getPackageName()),
                        context.getString(R.string.category_other),
                        9);
        }
    }
}
