/*
 * Reads, saves and clears private chat drafts, one per target user, for an account. Drafts are
 * stored as objects in the CHAT_DRAFT store. A read also moves a draft kept as plain text in an
 * older per-user store into the new format, then deletes the old entry.
 */
package dravidor.client.android.hardware.library.store.local.sharepre;

import static dravidor.client.android.hardware.library.store.local.sharepre.Constant.CHAT_DRAFT;
import static dravidor.client.android.hardware.library.store.local.sharepre.Constant.CHAT_SETTING;

import android.text.TextUtils;

import callara.client.android.support.GsonUtils;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.UserBean;
import dravidor.client.android.hardware.library.entity.ChatDraft;

public class ChatPreferencesStore {
	private ChatPreferencesStore() {

	}

	// for chat drafts
	public static ChatDraft getPrivateChatDraft(Account account, UserBean targetUser) {
        //需要兼容旧的存储信息，所以不能直接使用本地缓存类进行统一存取
        ChatDraft chatDraft = null;
        // The new-format key joins two literals, which gives two underscores. For example, uid 42
        // gives "chat_draft__42".
        String chatDraftCacher = account.getPreferencesStoreManager().getStringCacheByAccount(CHAT_DRAFT, "chat_draft_" + "_" + targetUser.uid);
        // The old location is a store named CHAT_SETTING plus the account uuid and the target uid,
        // with the raw text under "chat_draft".
        String oldChatDraftCacher = account.getPreferencesStoreManager().getStringCache(CHAT_SETTING + account.getUuid()
                + "_" + targetUser.uid, "chat_draft");
        if (!TextUtils.isEmpty(oldChatDraftCacher)) {//移除旧的记录
            account.getPreferencesStoreManager().clearCache(CHAT_SETTING + account.getUuid()
                    + "_" + targetUser.uid);
        }
        if (!TextUtils.isEmpty(chatDraftCacher)) {
            // A draft in the new format wins. Any old text found alongside it is only deleted.
            chatDraft = GsonUtils.getInstance().parseIfNull(ChatDraft.class, chatDraftCacher);
        } else if (!TextUtils.isEmpty(oldChatDraftCacher)) {
            chatDraft = new ChatDraft();
            chatDraft.content = oldChatDraftCacher;
            // Migrated drafts get time 0 because the old entry holds only text. The old entry is
            // cleared above, before this save. That matters because savePrivateChatDraft calls
            // getPrivateChatDraft again.
            chatDraft.time = 0l;
            savePrivateChatDraft(account, targetUser, chatDraft);
        }
        return chatDraft;
    }

    public static void savePrivateChatDraft(Account account, UserBean targetUser, ChatDraft draft) {
        ChatDraft chatDraft = getPrivateChatDraft(account, targetUser);
        // The draft is written when nothing is stored, or when the new content is non-null and
        // differs. For example, with "hi" stored, a new "hi" is skipped and a new "hey" is saved.
        boolean isNeedSave = (chatDraft == null)
                || (draft != null && draft.content != null
                && !draft.content.equals(chatDraft.content));
        if (isNeedSave) {
            account.getPreferencesStoreManager().saveCacheByAccount(draft,
                    CHAT_DRAFT, "chat_draft_" + "_" + targetUser.uid);
        }
    }

    public static void clearPrivateChatDraft(Account account, UserBean targetUser) {
        account.getPreferencesStoreManager().clearCacheByAccount(CHAT_DRAFT, "chat_draft_" + "_" + targetUser.uid);
    }
}
