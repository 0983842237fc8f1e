package com.belvalin.android.healthcity_wonders.ui.hx.fragment;

import com.hyphenate.easeui.ui.EaseConversationListFragment;

/**
 * reuse EaseUI's ConversationListFragment
 */
public class MyConversationListFragment extends EaseConversationListFragment {
}
