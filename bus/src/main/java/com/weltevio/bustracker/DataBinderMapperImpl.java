/*
 * Resolves layout resource ids and root-view tags to generated binding classes for eight layouts.
 * A layout id is first mapped through INTERNAL_LAYOUT_ID_LOOKUP to a private index from 1 to 8.
 * The view's tag is then checked against the expected "layout/<name>_0" string before the matching
 * binding is constructed. getLayoutId does the reverse lookup from tag to layout id,
 * convertBrIdToString maps variable indices to names, and collectDependencies returns the base
 * adapters mapper as the only dependency.
 */
package com.weltevio.bustracker;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import x4.LayoutIds;

import z4.FragmentFavoriteEditBinding;
import z4.FragmentPlaceBinding;
import z4.LayoutFragmentBannerBinding;
import z4.ListitemDashboardIconwallBinding;
import z4.ListitemDashboardWidgetCardNormalBinding;
import z4.ListitemDashboardWidgetCardPlaceholderBinding;
import z4.ListitemDashboardWidgetCardPodcastBinding;
import z4.FragmentBannerBinding;

/**
 * Provides access to generated {@link ViewDataBinding} classes.
 * <p></p>
 * This is used by DataBinding internally.
 *
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * The private indices start at 1 because SparseIntArray.get returns 0 for a missing key, so 0
   * can mean "not a layout of this mapper".
   */
  private static final int LAYOUT_FRAGMENTBANNER = 1;

  private static final int LAYOUT_FRAGMENTFAVORITEEDIT = 2;

  private static final int LAYOUT_FRAGMENTPLACE = 3;

  private static final int LAYOUT_LAYOUTFRAGMENTBANNER = 4;

  private static final int LAYOUT_LISTITEMDASHBOARDICONWALL = 5;

  private static final int LAYOUT_LISTITEMDASHBOARDWIDGETCARDNORMAL = 6;

  private static final int LAYOUT_LISTITEMDASHBOARDWIDGETCARDPLACEHOLDER = 7;

  private static final int LAYOUT_LISTITEMDASHBOARDWIDGETCARDPODCAST = 8;

  /**
   * Maps LayoutIds resource ids to the private indices above. It is sized for exactly the eight
   * entries put in the static block.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.fragment_banner, LAYOUT_FRAGMENTBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.fragment_favorite_edit, LAYOUT_FRAGMENTFAVORITEEDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.fragment_place, LAYOUT_FRAGMENTPLACE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.layout_fragment_banner, LAYOUT_LAYOUTFRAGMENTBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.listitem_dashboard_iconwall, LAYOUT_LISTITEMDASHBOARDICONWALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.listitem_dashboard_widget_card_normal, LAYOUT_LISTITEMDASHBOARDWIDGETCARDNORMAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.listitem_dashboard_widget_card_placeholder, LAYOUT_LISTITEMDASHBOARDWIDGETCARDPLACEHOLDER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(LayoutIds.listitem_dashboard_widget_card_podcast, LAYOUT_LISTITEMDASHBOARDWIDGETCARDPODCAST);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // An unregistered layout id yields 0, which fails the check below and falls through to return
    // null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root view has no tag is treated as an error and throws, rather than
      // returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTBANNER: {
          // Only the exact tag string matches. Any other tag throws IllegalArgumentException
          // naming the layout and the received tag, and each case below follows the same pattern.
          if ("layout/fragment_banner_0".equals(tag)) {
            return new FragmentBannerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_banner is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFAVORITEEDIT: {
          if ("layout/fragment_favorite_edit_0".equals(tag)) {
            return new FragmentFavoriteEditBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_favorite_edit is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPLACE: {
          if ("layout/fragment_place_0".equals(tag)) {
            return new FragmentPlaceBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_place is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTFRAGMENTBANNER: {
          if ("layout/layout_fragment_banner_0".equals(tag)) {
            return new LayoutFragmentBannerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for layout_fragment_banner is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMDASHBOARDICONWALL: {
          if ("layout/listitem_dashboard_iconwall_0".equals(tag)) {
            return new ListitemDashboardIconwallBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for listitem_dashboard_iconwall is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMDASHBOARDWIDGETCARDNORMAL: {
          if ("layout/listitem_dashboard_widget_card_normal_0".equals(tag)) {
            return new ListitemDashboardWidgetCardNormalBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for listitem_dashboard_widget_card_normal is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMDASHBOARDWIDGETCARDPLACEHOLDER: {
          if ("layout/listitem_dashboard_widget_card_placeholder_0".equals(tag)) {
            return new ListitemDashboardWidgetCardPlaceholderBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for listitem_dashboard_widget_card_placeholder is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMDASHBOARDWIDGETCARDPODCAST: {
          if ("layout/listitem_dashboard_widget_card_podcast_0".equals(tag)) {
            return new ListitemDashboardWidgetCardPodcastBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for listitem_dashboard_widget_card_podcast is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids missing from the lookup, because the switch covers every index
    // the lookup can return.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    // Only the first view's tag is examined, and only for known layouts. Every path that does not
    // throw returns null, so this overload never builds a binding.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same value used for an unknown tag.
    if (tag == null) {
      return 0;
    }
    // HashMap.get returns null for an unknown tag, which is turned into 0. For example,
    // "layout/fragment_place_0" gives LayoutIds.fragment_place.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for indices outside 0 to 4, so convertBrIdToString(5) returns
    // null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 1 matches the single mapper added.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Maps variable indices to their names, with index 0 reserved for "_all". Because it is a nested
   * holder class, the array is filled only on first use.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(5);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "data");
      sKeys.put(2, "eventListener");
      sKeys.put(3, "module");
      sKeys.put(4, "props");
    }
  }

  /**
   * Holds the tag-to-layout-id map used by getLayoutId. The class initializes lazily, so the map
   * is built on the first call to getLayoutId.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      // These keys must stay identical to the tag strings checked in getDataBinder, or the tag and
      // layout lookups will disagree.
      sKeys.put("layout/fragment_banner_0", LayoutIds.fragment_banner);
      sKeys.put("layout/fragment_favorite_edit_0", LayoutIds.fragment_favorite_edit);
      sKeys.put("layout/fragment_place_0", LayoutIds.fragment_place);
      sKeys.put("layout/layout_fragment_banner_0", LayoutIds.layout_fragment_banner);
      sKeys.put("layout/listitem_dashboard_iconwall_0", LayoutIds.listitem_dashboard_iconwall);
      sKeys.put("layout/listitem_dashboard_widget_card_normal_0", LayoutIds.listitem_dashboard_widget_card_normal);
      sKeys.put("layout/listitem_dashboard_widget_card_placeholder_0", LayoutIds.listitem_dashboard_widget_card_placeholder);
      sKeys.put("layout/listitem_dashboard_widget_card_podcast_0", LayoutIds.listitem_dashboard_widget_card_podcast);
    }
  }
}
