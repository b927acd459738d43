package com.ebay.kijiji.manager.message;

import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.event.BusUnreadMessageEvent;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.message.EBayConversation;
import com.ebay.kijiji.model.message.EBayConversationsList;
import com.ebay.kijiji.model.message.EBayMessage;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.network.NetworkManager;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.handler.ConnectionResponseHandler;
import com.ebay.kijiji.parser.message.EBayConversationPullParser;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Lazily created singleton that fetches, posts and deletes conversations and keeps the
 * unread-conversation count used for the bus event and launcher badge.
 */
public class EBayMessageManager {
    public static final int PAGE_SIZE = 10;

    private static EBayMessageManager messageManager;
    private int unreadConversations = 0;

    /**
     * Synchronized so two threads cannot each create an instance on first use.
     */
    public static synchronized EBayMessageManager getInstance() {
        if (messageManager == null) {
            messageManager = new EBayMessageManager();
        }
        return messageManager;
    }

    /**
     * Pages through the logged-in user's conversations; requires a logged profile, since its id is
     * substituted into the URL. When getCache is true no cache object is passed, otherwise a fresh
     * EBayNetworkCache(true) is passed.
     */
    public void getConversations(int page, int size, boolean getCache, final ObjectResponseHandler<EBayConversationsList> handler, final EBayAPIRequestManager apiRequestManager, final String currentTag) {
        String url = "https://api.classifieds.example/api/users/%userId%/conversations";

        url = url.replace("%userId%", EBayProfileManager.getInstance().getLoggedProfile().getId());
        url += "?page=" + page;
        url += "&size=" + size;

        // The tag is registered before the call and removed in both callbacks so the request
        // manager can track and cancel it.
        apiRequestManager.addRequest(currentTag);

        NetworkManager.getInstance().get(url, new ConnectionResponseHandler() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                EBayConversationPullParser parser = new EBayConversationPullParser();
                EBayConversationsList list = parser.parseConversationsList(responseBody.byteStream());
                // The stored count only grows here: a smaller total from this response leaves it
                // unchanged, so it can only go down through setUnreadConversationCount or
                // fetchNewMessages.
                if(unreadConversations <= list.getTotalUnreadConversations()){
                    unreadConversations = list.getTotalUnreadConversations();
                }
                BusManager.getInstance().post(new BusUnreadMessageEvent(unreadConversations));
                EBayMessageManager.getInstance().updateBadgeCount(unreadConversations);

                // Listeners and the badge are updated before the caller's handler runs, so the
                // handler sees the new count.
                handler.onSuccess(list);

                apiRequestManager.removeRequest(currentTag);
            }

            @Override
            public void onFailure(EBayResponseException error) {
                handler.onFailure(error);

                apiRequestManager.removeRequest(currentTag);
            }
        }, (getCache) ? null : new EBayNetworkCache(true), NetworkManager.getInstance().getAuthorizationHeader(), apiRequestManager.getAbsoluteRequestTag(currentTag));
    }

    /**
     * Fetches one conversation; both placeholders are replaced by plain string substitution, so
     * the id goes into the path as given.
     */
    public void getConversation(String conversationId, final ObjectResponseHandler<EBayConversation> handler, final EBayAPIRequestManager apiRequestManager, final String currentTag) {
        String url = "https://api.classifieds.example/api/users/%userId%/conversations/%conversationId%";

        url = url.replace("%conversationId%", conversationId);
        url = url.replace("%userId%", EBayProfileManager.getInstance().getLoggedProfile().getId());

        apiRequestManager.addRequest(currentTag);

        NetworkManager.getInstance().get(url, new ConnectionResponseHandler() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                EBayConversationPullParser parser = new EBayConversationPullParser();
                EBayConversation conversation = parser.parseConversation(responseBody.byteStream());
                handler.onSuccess(conversation);

                apiRequestManager.removeRequest(currentTag);
            }

            @Override
            public void onFailure(EBayResponseException error) {
                handler.onFailure(error);

                apiRequestManager.removeRequest(currentTag);
            }
        }, null, NetworkManager.getInstance().getAuthorizationHeader(), apiRequestManager.getAbsoluteRequestTag(currentTag));
    }

    /**
     * Builds the reply XML by hand; adId and replyEmail are always written (as empty elements if
     * null), the other optional fields only when non-null.
     */
    public void postMessage(String adId, String replyEmail, String phone, String message, String conversationId, String replyUsername, EBayMessage.Direction direction,
            final ObjectResponseHandler handler, final EBayAPIRequestManager apiRequestManager, final String currentTag) {

        com.ebay.kijiji.Log.i("message job", "message job adId: "+adId);
        com.ebay.kijiji.Log.i("message job", "message job replyEmail: "+replyEmail);
        com.ebay.kijiji.Log.i("message job", "message job phone: "+phone);
        com.ebay.kijiji.Log.i("message job", "message job message: "+message);

        String url = "https://api.classifieds.example/api/replies/reply-to-ad-conversation";

        StringBuilder content = new StringBuilder();
        content.append("<reply:reply-to-ad-conversation xmlns:types='http://www.ebayclassifiedsgroup.com/schema/types/v1'");
        content.append(" xmlns:reply='http://www.ebayclassifiedsgroup.com/schema/reply/v1'>");
        content.append("<reply:ad-id>").append(escapeXml(adId)).append("</reply:ad-id>");
        content.append("<reply:reply-email>").append(escapeXml(replyEmail)).append("</reply:reply-email>");
        if (conversationId != null) {
            content.append("<reply:conversation-id>").append(escapeXml(conversationId)).append("</reply:conversation-id>");
        }
        if (replyUsername != null) {
            // Free text goes in CDATA so markup characters survive; escapeCData keeps an embedded
            // "]]>" from ending the section.
            content.append("<reply:reply-username><![CDATA[").append(escapeCData(replyUsername)).append("]]></reply:reply-username>");
        }
        if (message != null) {
            content.append("<reply:reply-message><![CDATA[").append(escapeCData(message)).append("]]></reply:reply-message>");
        }
        // direction is written through its toString without escaping.
        content.append("<reply:reply-direction><types:value>").append(direction).append("</types:value></reply:reply-direction>");
        if (phone != null) {
            content.append("<reply:reply-phone>").append(escapeXml(phone)).append("</reply:reply-phone>");
        }
        content.append("</reply:reply-to-ad-conversation>");

        // Registration is skipped when apiRequestManager is null, yet the callbacks and the tag
        // lookup passed to post still use it.
        if (apiRequestManager != null) {
            apiRequestManager.addRequest(currentTag);
        }

        NetworkManager.getInstance().post(url, RequestBody.create(NetworkManager.MEDIA_TYPE_XML, content.toString()), new ConnectionResponseHandler() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                handler.onSuccess(responseBody);

                apiRequestManager.removeRequest(currentTag);
            }

            @Override
            public void onFailure(EBayResponseException error) {
                handler.onFailure(error);

                apiRequestManager.removeRequest(currentTag);
            }
        }, NetworkManager.getInstance().getAuthorizationHeader(), apiRequestManager.getAbsoluteRequestTag(currentTag));
    }

    // Escapes a value placed as XML element text; null is passed through unchanged.
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    // Splits any "]]>" so the value cannot close its CDATA section early; null is passed through unchanged.
    private static String escapeCData(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Deletes a conversation; a failed delete reaches the handler's onFailure.
     */
    public void removeConversation(String conversationId, final ObjectResponseHandler handler, final EBayAPIRequestManager apiRequestManager, final String currentTag) {
        String url = "https://api.classifieds.example/api/users/%userId%/conversations/%conversationId%";

        url = url.replace("%conversationId%", conversationId);
        url = url.replace("%userId%", EBayProfileManager.getInstance().getLoggedProfile().getId());

        apiRequestManager.addRequest(currentTag);

        NetworkManager.getInstance().delete(url, new ConnectionResponseHandler() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                handler.onSuccess(responseBody);

                apiRequestManager.removeRequest(currentTag);
            }

            @Override
            public void onFailure(EBayResponseException error) {
                handler.onFailure(error);

                apiRequestManager.removeRequest(currentTag);
            }
        }, NetworkManager.getInstance().getAuthorizationHeader(), apiRequestManager.getAbsoluteRequestTag(currentTag), null);
    }

    public int getUnreadConversationCount() {
        return unreadConversations;
    }

    /**
     * Overwrites the count directly, unlike getConversations, which only raises it.
     */
    public void setUnreadConversationCount(int unreadConversations){this.unreadConversations = unreadConversations;}

    /**
     * Refreshes the first page for its unread total; this handler replaces the count outright, so
     * it can also lower it. Failures are ignored.
     */
    public void fetchNewMessages(final EBayAPIRequestManager apiRequestManager, final String currentTag) {
        apiRequestManager.addRequest(currentTag);

        // The already-absolute tag is passed as currentTag, so getConversations derives an
        // absolute tag from it a second time.
        getConversations(0, PAGE_SIZE, true, new ObjectResponseHandler<EBayConversationsList>() {
            @Override
            public void onSuccess(EBayConversationsList ebayConversationsList) {
                unreadConversations = ebayConversationsList.getTotalUnreadConversations().intValue();
                BusManager.getInstance().post(new BusUnreadMessageEvent(unreadConversations));
                updateBadgeCount(unreadConversations);
            }

            @Override
            public void onFailure(EBayResponseException error) {
            }
        }, apiRequestManager, apiRequestManager.getAbsoluteRequestTag(currentTag));
    }

    /**
     * Sets the launcher icon badge through ShortcutBadger using the application context.
     */
    public void updateBadgeCount(int count){
        ShortcutBadger.applyCount(EBayApplication.context, count);
    }
}
