/*
 * Sends text, image, voice and video chat messages to one user, and answers history and read-state
 * queries against the account's message store. Each send builds a MessageModel with status 4 and a
 * System.nanoTime() flag, saves it and posts SaveMessageEvent. Media sends then convert or
 * resample files, upload them through UploadController and store the returned URL. The message
 * then goes to MessageSenderImpl as a SocketMessage keyed by that flag. Failures caught in the
 * send paths go to sendFail, which marks the record -1. Query methods return a Controller at once
 * and report through the callStart/callNext/callComplete/callError helpers after the queued work
 * runs.
 */
package dravidor.client.android.hardware.library.controller;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;

import callara.client.android.audio.AudioRecorder;
import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.support.GsonUtils;
import callara.client.android.utils.BitmapUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.java.FileUtils;
import callara.client.android.utils.java.UriUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.UploadFileResultBean;
import dravidor.client.android.hardware.library.bean.UserBean;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.controller.core.ProgressListener;
import dravidor.client.android.hardware.library.db.dao.MessageModel;
import dravidor.client.android.hardware.library.entity.ImageMessage;
import dravidor.client.android.hardware.library.entity.VideoMessage;
import dravidor.client.android.hardware.library.entity.VoiceMessage;
import dravidor.client.android.hardware.library.event.message.ChatAttachmentUploadEvent;
import dravidor.client.android.hardware.library.event.message.SaveMessageEvent;
import dravidor.client.android.hardware.library.event.message.SendMessageEvent;
import dravidor.client.android.hardware.library.event.message.UpdateMessageEvent;
import dravidor.client.android.hardware.library.message.MessageSenderImpl;
import dravidor.client.android.hardware.library.socket.bean.SendMessageRequestBody;
import dravidor.client.android.hardware.library.socket.bean.SocketMessage;
import dravidor.client.android.hardware.library.utils.MessageUtils;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

/**
 * Singleton controller. A true result from any send method here only means work was queued or
 * scheduled, never that the message was stored or delivered; outcomes arrive later as message-bus
 * events.
 */
public class MessagingController extends BaseControllers {

	/**
	 * Private so the only instance is the one held by SingletonHolder.
	 */
	private MessagingController() {
	}

	/**
	 * Holder idiom: SingletonHolder is initialised on the first call, and the JVM's
	 * class-initialisation guarantees make that creation happen once even under concurrent first
	 * calls.
	 */
	public static MessagingController getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder {
		public static final MessagingController INSTANCE = new MessagingController();
	}

	/**
	 * Re-sends a stored outgoing message by building a fresh message from its content with the
	 * matching send method, then deleting the old row by its model id. Returns true whenever
	 * account and messageModel are non-null, before any of the checks below run. targetUser is
	 * passed on unchecked, so a null there makes the inner send return false and the original
	 * record is marked failed.
	 */
	public boolean resendMessage(final Account account, final UserBean targetUser,final MessageModel messageModel) {
		boolean isSend = false;
		if (account != null && messageModel != null) {
			// The decision runs on the DB queue, and the inner send methods queue their own work
			// again. The old row is therefore deleted as soon as the new send has been queued, not
			// when it is delivered.
			runToAsyncCommandQueueWithDB(new Runnable() {
				@Override
				public void run() {
					// Only records with isSend 1 can be resent; anything else is marked failed
					// with "message is not send".
					if(messageModel.getIsSend() == 1) {
						try {
							if (messageModel.getType() == 1) {
								// Type 1 is the text type that sendTextMessageToUser writes, so
								// the stored msg string is resent as the text itself.
								if (sendTextMessageToUser(account,targetUser,messageModel.getMsg())) {
									account.getDBStoreManager().getMessageDBStore().deleteMessageByModelId(messageModel.getIdValue());
								} else {
									sendFail(account, messageModel, new ClientException("resend error"));
								}
							} else if (messageModel.getType() == 2) {
								ImageMessage imageMessage = messageModel.getImageMessageBean(BaseApplication.app);
								if(imageMessage!=null) {
									Uri uri = null;
									// Images prefer srcImageUriBackup and fall back to
									// srcImageUri. sendImageMessageToUser then routes on the
									// "file" or "http" prefix, and the stored sourceWidth and
									// sourceHeight are used only on the http path.
									if(imageMessage.srcImageUriBackup == null) {
										uri = imageMessage.srcImageUri;
									} else {
										uri = imageMessage.srcImageUriBackup;
									}
									if (sendImageMessageToUser(account,targetUser,uri , imageMessage.sourceWidth, imageMessage.sourceHeight)) {
										account.getDBStoreManager().getMessageDBStore().deleteMessageByModelId(messageModel.getIdValue());
									} else {
										sendFail(account, messageModel, new ClientException("resend error"));
									}
								} else {
									sendFail(account, messageModel, new ClientException("ImageMessage is not find"));
								}

							} else if (messageModel.getType() == 3) {
								VoiceMessage voiceMessage = messageModel.getVoiceMessageBean();
								if(voiceMessage!=null) {
									Uri uri = null;
									// Voice uses the opposite order from images: the local
									// voiceUri first, and voiceUriBackup only when voiceUri is
									// null.
									if(voiceMessage.voiceUri == null) {
										uri = voiceMessage.voiceUriBackup;
									} else {
										uri = voiceMessage.voiceUri;
									}
									// time is multiplied by 1000 because sendVoiceMessageToUser
									// takes milliseconds and later stores recordTime / 1000; a
									// stored time of 7 becomes 7000 and is saved again as "7".
									if (sendVoiceMessageToUser(account,targetUser,uri,voiceMessage.time*1000)) {
										account.getDBStoreManager().getMessageDBStore().deleteMessageByModelId(messageModel.getIdValue());
									} else {
										sendFail(account, messageModel, new ClientException("resend error"));
									}
								} else {
									sendFail(account, messageModel, new ClientException("VoiceMessage is not find"));
								}
							} else if(messageModel.getType() == 12) {
								VideoMessage videoMessage = messageModel.getVideoMessageBean(BaseApplication.app);
								if(videoMessage!=null) {
									String url;
									// TextUtils.isEmpty treats null and "" alike, so either one
									// selects the backup URL; the thumbnail is picked the same way
									// on the following lines.
									if(TextUtils.isEmpty(videoMessage.url)) {
										url = videoMessage.urlBackup;
									} else {
										url = videoMessage.url;
									}

									String thumb;
									if(TextUtils.isEmpty(videoMessage.thumb)) {
										thumb = videoMessage.thumbBackup;
									} else {
										thumb = videoMessage.thumb;
									}

                                    int width = videoMessage.width;
                                    int height = videoMessage.height;
									int time = videoMessage.time;
									long fileSize = videoMessage.fileSize;
									// Both strings go through UriUtils.parseUri, and the stored
									// width, height, time and fileSize are reused unchanged for
									// the new message.
									if (sendVideoMessageToUser(account,targetUser,UriUtils.parseUri(url),UriUtils.parseUri(thumb),width,height,time,fileSize)) {
										account.getDBStoreManager().getMessageDBStore().deleteMessageByModelId(messageModel.getIdValue());
									} else {
										sendFail(account, messageModel, new ClientException("resend error"));
									}
								} else {
									sendFail(account, messageModel, new ClientException("VideoMessage is not find"));
								}
							} else {
								// Type codes other than 1, 2, 3 and 12 cannot be resent.
								sendFail(account, messageModel, new ClientException("not support message type"));
							}
						} catch (Exception e) {
							// Any exception, including runtime ones from the bean getters, is
							// wrapped in a ClientException and reported on the original record.
							sendFail(account,messageModel,new ClientException(e));
						}
					} else {
						sendFail(account,messageModel,new ClientException("message is not send"));
					}
				}
			});
			// Set right after queuing, independent of how the queued work ends.
			isSend = true;
		}
		return isSend;
	}

	/**
	 * Marks a record failed: status -1 is written back with updateMessage, then SendMessageEvent
	 * carries the record and the error to listeners. The update is itself queued on the DB queue,
	 * even when sendFail is called from a DB-queue task. A null account or record is ignored
	 * without any event.
	 */
	private void sendFail(final Account account, final MessageModel messageModel, final ClientException error) {
		if (account != null && messageModel != null) {
			runToAsyncCommandQueueWithDB(new Runnable() {
				@Override
				public void run() {
					messageModel.setStatus(-1);
					account.getDBStoreManager().getMessageDBStore().updateMessage(messageModel);
					EventBusUtil.getInstance().getMessageEventBus().post(new SendMessageEvent(messageModel,error));
				}
			});
		}
	}


	/**
	 * Queues creation of a text record (type 1, target type 1, status 4, user "ME", server time)
	 * addressed to user.uid, saves it and sends the text as the body content. Returns true when
	 * account and user are non-null; message itself is not checked.
	 */
	public boolean sendTextMessageToUser(final Account account, final UserBean user, final String message) {
		boolean isSend = false;
		if (account != null && user != null) {
			runToAsyncCommandQueueWithDB(new Runnable() {
				@Override
				public void run() {
					MessageModel messageRecord = new MessageModel();
					// The nanoTime flag is the key that the socket sender, upload progress events
					// and later updates share to identify this record.
					messageRecord.setFlag(System.nanoTime());
					messageRecord.setMsg(message);
					messageRecord.setIsSend(1);
					messageRecord.setTargetType(1);
					messageRecord.setStatus(4);
					messageRecord.setUser("ME");
					messageRecord.setTime(BaseApplication.getServerTime());
					messageRecord.setType(1);
					messageRecord.setTargetId(user.uid);

					try {
						// A negative saveMessage result means the row was not stored; the record
						// is then marked failed and nothing is sent over the socket.
						if (account.getDBStoreManager().getMessageDBStore()
								.saveMessage(messageRecord) < 0) {
							sendFail(account,messageRecord,new ClientException("saveMessage error"));
						} else {
							// Listeners receive the saved record, still at status 4, before the
							// socket send is attempted.
							EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageRecord));
							// The body fields are copied from the saved record, so the server
							// receives the same flag, target and type as the local row.
							SendMessageRequestBody body = new SendMessageRequestBody();
							body.flag = messageRecord.getFlag();
							body.msgtype = messageRecord.getTargetType();
							body.targetid = messageRecord.getTargetId();
							body.type = messageRecord.getType();
							body.content = messageRecord.getMsg();
							SocketMessage socketMessage = SocketMessage.getSendRequestMessage(body);
							MessageSenderImpl.getInstance().sendChatMessage(account, messageRecord.getFlag(), socketMessage);

						}
					} catch(ClientException e) {
						sendFail(account,messageRecord,e);
					} catch(Exception e) {
						// Non-client exceptions are reported with the fixed text "send error", and
						// the original cause is not kept.
						sendFail(account,messageRecord,new ClientException("send error"));
					}
				}
			});
			isSend = true;
		}
		return isSend;
	}

	public boolean sendImagesMessageToUser(final Account account, final UserBean user, final Uri... uris) {
		// Sends each URI as its own image message, spaced i*200 ms apart on AsyncQueueExecutor;
		// three URIs go at 0, 200 and 400 ms. Width and height 0 are passed, and only the http
		// path uses them. Returns true for any non-null array, including an empty one or one sent
		// with a null account, because per-image results are discarded.
		boolean isSend = false;
		if(uris == null) {
			isSend = false;
		} else {
			for(int i=0;i<uris.length;i++) {
				// The loop index is copied into a final local because the anonymous Runnable can
				// only capture effectively final variables.
				final int position = i;
				AsyncQueueExecutor.getInstance().executeDelayed(new Runnable() {
					@Override
					public void run() {
						sendImageMessageToUser(account,user, uris[position], 0, 0);
					}
				},i*200);
			}
			isSend = true;
		}
		return isSend;
	}

	/**发送一张图片，本地文件或网络地址**/
	public boolean sendImageMessageToUser(Account account, UserBean user, Uri imageUri, int defaultWidth, int defaultHeight) {
		// Routing is by string prefix. "file" URIs must name an existing file
		// (FileUtils.checkFile) and go to the local-file path. "http" URIs, which also covers
		// https, go to the URL path with the caller's size. Any other scheme, such as content,
		// returns false without queuing anything.
		boolean isSend = false;
		if (account != null && user != null && imageUri!=null) {
			if(imageUri.toString().startsWith("file")) {
				File imageFile = new File(imageUri.getPath());
				if (FileUtils.checkFile(imageFile)) {
					isSend = sendFileImageMessageToUser(account,user,imageUri);
				}
			} else if(imageUri.toString().startsWith("http")) {
				isSend = sendHttpImageMessageToUser(account,user,imageUri,defaultWidth,defaultHeight);
			}
		}
		return isSend;
	}

	/**发送一张图片到网络**/
	private boolean sendFileImageMessageToUser(final Account account, final UserBean user, final Uri imageUri) {
		// The work is split across queues: the record is built and saved on the DB queue,
		// resampling runs on the IO queue, and the socket send returns to the DB queue after
		// upload. Always returns true, so every failure surfaces only through sendFail.
		runToAsyncCommandQueueWithDB(new Runnable() {
			@Override
			public void run() {

				final File imageFile = new File(imageUri.getPath());
				final MessageModel messageRecord = new MessageModel();
				messageRecord.setFlag(System.nanoTime());
				messageRecord.setUser("ME");
				messageRecord.setIsSend(1);
				messageRecord.setTargetType(1);
				messageRecord.setStatus(4);
				messageRecord.setTime(BaseApplication.getServerTime());
				messageRecord.setType(2);
				messageRecord.setTargetId(user.uid);
				try {
					// The first size recorded is the original file's, so the saved row has
					// dimensions before any resampling; a 4000x3000 photo is first stored as
					// {"size":"4000,3000"}.
					final int[] sourceWH = BitmapUtils.getBitmapSize(imageFile);
					JSONObject json = new JSONObject();
					json.put("size", sourceWH[0]+","+sourceWH[1]);
					messageRecord.setMsg(json.toString());
					if (account.getDBStoreManager().getMessageDBStore()
							.saveMessage(messageRecord) < 0) {
						sendFail(account, messageRecord, new ClientException("saveMessage error"));
					} else {
						EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageRecord));
						runToAsyncCommandQueueWithIO(new Runnable() {
							@Override
							public void run() {
								try {
									final int[] thumbSize = new int[2];
									// MessageUtils writes the thumbnail bounds into thumbSize,
									// starting from the source dimensions.
									MessageUtils.getImageMessageThumbWidthAndHeight(BaseApplication.app, thumbSize, sourceWH[0], sourceWH[1]);
									// Two copies are produced: a thumbnail bounded by thumbSize
									// and a full image bounded by 1080x1080. Either may be the
									// original file itself when it already fits its bounds.
									File imageThumbFile = getSampleImageFile(account, imageUri.getPath(), thumbSize[0], thumbSize[1]);
									File resultFile = getSampleImageFile(account, imageUri.getPath());
									if (FileUtils.checkFile(resultFile) && FileUtils.checkFile(imageThumbFile)) {
										// msg is rewritten with the resampled dimensions so it
										// describes the file that is actually uploaded.
										int[] wh = BitmapUtils.getBitmapSize(resultFile);
										JSONObject json = new JSONObject();
										json.put("size", wh[0] + "," + wh[1]);
										messageRecord.setMsg(json.toString());
										// The attachment stores both local files as one string,
										// "fullUri,thumbUri", joined by a comma.
										messageRecord.setAttachment(Uri.fromFile(resultFile).toString() + "," + Uri.fromFile(imageThumbFile).toString());

										account.getDBStoreManager().getMessageDBStore().updateMessage(messageRecord);

										messageRecord.reloadImageMessageBean(BaseApplication.app);
										EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageRecord));
										// Only the full-size file is uploaded, as upload kind 1
										// keyed by the flag; the thumbnail stays local.
										UploadController.getInstance().uploadFile(account, 1, 1, resultFile.getAbsolutePath(),
												messageRecord.getFlag(), new Listener<UploadFileResultBean>() {
													@Override
													public void onNext(Controller controller, final UploadFileResultBean result) {
														// The success callback moves back onto the DB queue
														// before it touches the record or the store.
														runToAsyncCommandQueueWithDB(new Runnable() {
															@Override
															public void run() {
																try {
																	// The remote URL goes into the attachment backup,
																	// while the local "full,thumb" attachment string is
																	// kept as it is.
																	messageRecord.setAttachmentBackUp(result.url);
																	account.getDBStoreManager().getMessageDBStore().updateMessage(messageRecord);
																	EventBusUtil.getInstance().getMessageEventBus().post(
																			new ChatAttachmentUploadEvent(1, user.uid, messageRecord.getFlag(), 1f));

																	SendMessageRequestBody body = new SendMessageRequestBody();
																	body.flag = messageRecord.getFlag();
																	body.msgtype = messageRecord.getTargetType();
																	body.targetid = messageRecord.getTargetId();
																	body.type = messageRecord.getType();
																	body.content = messageRecord.getMsg();
																	body.attachment = result.url;
																	SocketMessage socketMessage = SocketMessage.getSendRequestMessage(body);
																	MessageSenderImpl.getInstance().sendChatMessage(account, messageRecord.getFlag(), socketMessage);
																} catch (ClientException e) {
																	sendFail(account, messageRecord, e);
																} catch(Exception e) {
																	sendFail(account, messageRecord, new ClientException(e));
																}
															}
														});
													}

													@Override
													public void onError(Controller controller, ClientException error) {
														sendFail(account, messageRecord, error);
													}
												}, new ProgressListener() {
													@Override
													public void onProgress(Controller controller, float progress) {
														// Raw upload progress is forwarded unchanged, tagged
														// with the user and the flag.
														EventBusUtil.getInstance().getMessageEventBus().post(
																new ChatAttachmentUploadEvent(1, user.uid, messageRecord.getFlag(), progress));
													}
												});
									} else {
										// If either sampled file is missing, the send ends as
										// failed before anything is uploaded.
										sendFail(account, messageRecord, new ClientException("resendMessage fail, attachment is null"));
									}
								} catch (ClientException e) {
									sendFail(account, messageRecord, e);
								} catch(Exception e) {
									sendFail(account, messageRecord, new ClientException(e));
								}
							}
						});
					}
				} catch (ClientException e) {
					sendFail(account, messageRecord, e);
				} catch(Exception e) {
					sendFail(account, messageRecord, new ClientException(e));
				}
			}
		});
		return true;
	}

	/**发送一张网络图片**/
	private boolean sendHttpImageMessageToUser(final Account account, final UserBean user, final Uri imageUri, final int imageWidth, final int imageHeight) {
		// Nothing is uploaded here. The URL becomes both the attachment and its backup, and the
		// caller's width and height go into {"size":"w,h"} (0,0 when called from
		// sendImagesMessageToUser). Progress 1f is posted right after saving.
		boolean isSend = false;
		if (account != null && user != null && imageUri!=null) {
			runToAsyncCommandQueueWithDB(new Runnable() {
				@Override
				public void run() {
					String imageUrl = imageUri.toString();
					final MessageModel messageRecordModel = new MessageModel();
					messageRecordModel.setFlag(System.nanoTime());
					messageRecordModel.setUser("ME");
					messageRecordModel.setIsSend(1);
					messageRecordModel.setTargetType(1);
					messageRecordModel.setStatus(4);
					messageRecordModel.setTime(BaseApplication.getServerTime());
					messageRecordModel.setType(2);
					messageRecordModel.setTargetId(user.uid);
					try {
						JSONObject json = new JSONObject();
						json.put("size", imageWidth + "," + imageHeight);
						messageRecordModel.setMsg(json.toString());
						messageRecordModel.setAttachment(imageUrl);
						messageRecordModel.setAttachmentBackUp(imageUrl);
						if (account.getDBStoreManager().getMessageDBStore()
								.saveMessage(messageRecordModel) < 0) {
							sendFail(account,messageRecordModel,new ClientException("saveMessage error"));
						} else {
							EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageRecordModel));
							EventBusUtil.getInstance().getMessageEventBus().post(
									new ChatAttachmentUploadEvent(1, user.uid, messageRecordModel.getFlag(), 1f));

							SendMessageRequestBody body = new SendMessageRequestBody();
							body.flag = messageRecordModel.getFlag();
							body.msgtype = messageRecordModel.getTargetType();
							body.targetid = messageRecordModel.getTargetId();
							body.type = messageRecordModel.getType();
							body.content = messageRecordModel.getMsg();
							body.attachment = messageRecordModel.getAttachment();
							SocketMessage socketMessage = SocketMessage.getSendRequestMessage(body);
							MessageSenderImpl.getInstance().sendChatMessage(account, messageRecordModel.getFlag(), socketMessage);
						}
					} catch (ClientException e) {
						sendFail(account,messageRecordModel,e);
					} catch(Exception e) {
						sendFail(account,messageRecordModel,new ClientException(e));
					}
				}
			});
			isSend = true;
		}
		return isSend;
	}

	public boolean sendVoiceMessageToUser(Account account, UserBean user, Uri voiceUri, long recordTime) {
		// Accepts only file URIs, and the suffix chooses the path. ".tmp" recordings are converted
		// by sendPCMVoiceMessageToUser, while ".mp3" files are uploaded as they are; in both cases
		// the file must exist. Other suffixes and schemes return false without queuing. recordTime
		// is in milliseconds.
		boolean isSend = false;
		if (account != null && user != null && voiceUri!=null && ( voiceUri.toString().startsWith("file") )) {
			if(voiceUri.toString().endsWith(".tmp")) {
				if (FileUtils.checkFile(new File(voiceUri.getPath()))) {
					isSend = sendPCMVoiceMessageToUser(account,user,voiceUri,recordTime);
				}
			} else if (voiceUri.toString().endsWith(".mp3") ) {
				if (FileUtils.checkFile(new File(voiceUri.getPath()))) {
					isSend = sendMP3VoiceMessageToUser(account,user,voiceUri,recordTime);
				}
			}
		}
		return isSend;
	}

	/**录音文件转为mp3后上传并发送**/
	public boolean sendPCMVoiceMessageToUser(final Account account, final UserBean user, final Uri voiceUri, final long recordTime) {

		// The record is saved first, pointing at the .tmp file, so it appears before conversion.
		// The IO task then converts the file, repoints the attachment at the .mp3 and uploads it.
		boolean isSend = false;
		if (account != null && user != null && voiceUri!=null) {
			runToAsyncCommandQueueWithDB(new Runnable() {
				@Override
				public void run() {

					final File voiceFile = new File(voiceUri.getPath());
					final MessageModel messageRecordModel = new MessageModel();
					messageRecordModel.setFlag(System.nanoTime());
					messageRecordModel.setUser("ME");
					messageRecordModel.setIsSend(1);
					messageRecordModel.setTargetType(1);
					messageRecordModel.setStatus(4);
					messageRecordModel.setTime(BaseApplication.getServerTime());
					messageRecordModel.setType(3);
					messageRecordModel.setAttachment(voiceUri.toString());
					messageRecordModel.setTargetId(user.uid);
					try {
						JSONObject json = new JSONObject();
						// The duration is stored as whole seconds in a string; 3500 ms becomes "3"
						// because long division truncates.
						json.put("time", String.valueOf(recordTime / 1000));
						messageRecordModel.setMsg(json.toString());
						if (account.getDBStoreManager().getMessageDBStore()
								.saveMessage(messageRecordModel) < 0) {
							sendFail(account,messageRecordModel,new ClientException("saveMessage error"));
						} else {
							EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageRecordModel));

							runToAsyncCommandQueueWithIO(new Runnable() {
								@Override
								public void run() {
                                    try {
                                        // The target sits in the same directory, named from
                                        // Helper.getFileNameNoExtension of the recording plus
                                        // ".mp3". Any existing file there is deleted first, so a
                                        // leftover file cannot pass the checkFile test below as
                                        // the conversion result.
                                        File resultFile = new File(voiceFile.getParentFile(), Helper.getFileNameNoExtension(voiceFile.getName()) + ".mp3");
                                        resultFile.delete();
                                        AudioRecorder.converToMp3(voiceFile, resultFile);
                                        // The recording is removed right after conversion, so from
                                        // here on only the .mp3 exists locally.
                                        voiceFile.delete();
                                        messageRecordModel.setAttachment(Uri.fromFile(resultFile).toString());

										// The row is updated and UpdateMessageEvent is posted
										// before the .mp3 is checked for existence.
										account.getDBStoreManager().getMessageDBStore().updateMessage(messageRecordModel);
										messageRecordModel.reloadVoiceMessageBean();
										EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageRecordModel));

										if (FileUtils.checkFile(resultFile)) {
                                            // Upload kind 2 is used here with no flag and no
                                            // progress listener, so voice sends post no
                                            // ChatAttachmentUploadEvent.
                                            UploadController.getInstance().uploadFile(account, 2, 1, resultFile.getAbsolutePath(), new Listener<UploadFileResultBean>() {
                                                @Override
                                                public void onNext(Controller controller, final UploadFileResultBean result) {
													runToAsyncCommandQueueWithDB(new Runnable() {
														@Override
														public void run() {
															try {
																// The remote URL goes into the attachment backup;
																// the local .mp3 URI stays the attachment.
																messageRecordModel.setAttachmentBackUp(result.url);
																account.getDBStoreManager().getMessageDBStore().updateMessage(messageRecordModel);
																SendMessageRequestBody body = new SendMessageRequestBody();
																body.flag = messageRecordModel.getFlag();
																body.msgtype = messageRecordModel.getTargetType();
																body.targetid = messageRecordModel.getTargetId();
																body.type = messageRecordModel.getType();
																body.content = messageRecordModel.getMsg();
																body.attachment = result.url;
																SocketMessage socketMessage = SocketMessage.getSendRequestMessage(body);
																MessageSenderImpl.getInstance().sendChatMessage(account, messageRecordModel.getFlag(), socketMessage);
															} catch (ClientException e) {
																sendFail(account,messageRecordModel,e);
															}
														}
													});

                                                }

                                                @Override
                                                public void onError(Controller controller, ClientException error) {
                                                    sendFail(account, messageRecordModel, error);
                                                }
                                            });
                                        } else {
                                            sendFail(account, messageRecordModel, new ClientException("attachment error"));
                                        }
                                    } catch (ClientException e) {
                                        sendFail(account,messageRecordModel,e);
                                    } catch(Exception e) {
                                        sendFail(account,messageRecordModel,new ClientException(e));
                                    }
                                }
							});
						}
					} catch (ClientException e) {
						sendFail(account,messageRecordModel,e);
					} catch(Exception e) {
						sendFail(account,messageRecordModel,new ClientException(e));
					}
				}
			});
			isSend = true;
		}
		return isSend;
	}

	public boolean sendMP3VoiceMessageToUser(final Account account, final UserBean user, final Uri attachmentUri, final long recordTime) {
		// Same record shape as the PCM path, but the caller's file is uploaded directly from the
		// DB-queue task, with no conversion and no UpdateMessageEvent. The attachment keeps the
		// caller's URI and the upload URL goes into the backup.
		boolean isSend = false;
		if (account != null && user != null && attachmentUri!=null) {
			runToAsyncCommandQueueWithDB(new Runnable() {
				@Override
				public void run() {
					final MessageModel messageRecordModel = new MessageModel();
					messageRecordModel.setFlag(System.nanoTime());
					messageRecordModel.setUser("ME");
					messageRecordModel.setIsSend(1);
					messageRecordModel.setTargetType(1);
					messageRecordModel.setStatus(4);
					messageRecordModel.setTime(BaseApplication.getServerTime());
					messageRecordModel.setType(3);
					messageRecordModel.setAttachment(attachmentUri.toString());
					messageRecordModel.setTargetId(user.uid);
					try {
						JSONObject json = new JSONObject();
						json.put("time", String.valueOf(recordTime / 1000));
						messageRecordModel.setMsg(json.toString());
						if (account.getDBStoreManager().getMessageDBStore()
								.saveMessage(messageRecordModel) < 0) {
							sendFail(account,messageRecordModel,new ClientException("saveMessage error"));
						} else {
							EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageRecordModel));
							final File resultFile = new File(attachmentUri.getPath());
							UploadController.getInstance().uploadFile(account, 2, 1, resultFile.getAbsolutePath(), new Listener<UploadFileResultBean>() {
								@Override
								public void onNext(Controller controller, final UploadFileResultBean result) {
									runToAsyncCommandQueueWithDB(new Runnable() {
										@Override
										public void run() {
											try {
												// As in the PCM path, only ClientException is caught
												// in this callback.
												messageRecordModel.setAttachmentBackUp(result.url);
												account.getDBStoreManager().getMessageDBStore().updateMessage(messageRecordModel);
												SendMessageRequestBody body = new SendMessageRequestBody();
												body.flag = messageRecordModel.getFlag();
												body.msgtype = messageRecordModel.getTargetType();
												body.targetid = messageRecordModel.getTargetId();
												body.type = messageRecordModel.getType();
												body.content = messageRecordModel.getMsg();
												body.attachment = result.url;
												SocketMessage socketMessage = SocketMessage.getSendRequestMessage(body);
												MessageSenderImpl.getInstance().sendChatMessage(account, messageRecordModel.getFlag(), socketMessage);
											} catch (ClientException e) {
												sendFail(account,messageRecordModel,e);
											}
										}
									});
								}

								@Override
								public void onError(Controller controller, ClientException error) {
									sendFail(account, messageRecordModel, error);
								}
							});
						}
					} catch (ClientException e) {
						sendFail(account,messageRecordModel,e);
					} catch(Exception e) {
						sendFail(account,messageRecordModel,new ClientException(e));
					}
				}
			});
			isSend = true;
		}
		return isSend;
	}

	public boolean sendVideoMessageToUser(Account account, UserBean user, Uri videoUri, Uri imageUri, int width, int height, int time, long fileSize) {
		// Routing mirrors images: an existing "file" video goes to the MP4 path and an "http"
		// video to the URL path. The thumbnail imageUri is optional and is not checked here.
		boolean isSend = false;
		if (account != null && user != null && videoUri!=null) {
			if(videoUri.toString().startsWith("file")) {
				File imageFile = new File(videoUri.getPath());
				if (FileUtils.checkFile(imageFile)) {
					isSend = sendMP4VideoMessageToUser(account,user,videoUri,imageUri,width,height,time,fileSize);
				}
			} else if(videoUri.toString().startsWith("http")) {
				isSend = sendHttpVideoMessageToUser(account,user,videoUri,imageUri,width,height,time,fileSize);
			}
		}
		return isSend;
	}

	private boolean sendMP4VideoMessageToUser(final Account account, final UserBean user, final Uri uri,
											  final Uri imageUri, final int width, final int height, final int time, final long fileSize) {
		// Uploads the video first, then the thumbnail if its file exists, and maps each upload's
		// progress onto one half of a single 0–1 bar. The message is sent only after the last
		// upload finishes; without a thumbnail file, that is the video upload.
		boolean isSend = false;
		if (account != null && user != null && uri!=null) {
			runToAsyncCommandQueueWithDB(new Runnable() {
				@Override
				public void run() {
					final MessageModel messageRecord = new MessageModel();
					messageRecord.setFlag(System.nanoTime());
					messageRecord.setUser("ME");
					messageRecord.setIsSend(1);
					messageRecord.setTargetType(1);
					messageRecord.setStatus(4);
					messageRecord.setTime(BaseApplication.getServerTime());
					messageRecord.setType(12);
					messageRecord.setTargetId(user.uid);

					// Size is kept as "width,height", so 1280 and 720 give "1280,720".
					String wh = width+","+height;
					try {
						Map<String,Object> params = new HashMap<String,Object>();
						params.put("url",uri.toString());
						params.put("size",wh);
						params.put("time",time);
						params.put("fileSize",fileSize);
						// GsonUtils serialises the map as the stored content; this first save
						// holds the caller's URI string.
						messageRecord.setMsg(GsonUtils.getInstance().parseIfNull(params));

						if (account.getDBStoreManager().getMessageDBStore()
								.saveMessage(messageRecord) < 0) {
							sendFail(account,messageRecord,new ClientException("saveMessage error"));
						} else {
							EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageRecord));

							final File videoFile = new File(uri.getPath());
							final File thumbTmpFile;
							if(imageUri!=null) {
								thumbTmpFile = new File(imageUri.getPath());
							} else {
								thumbTmpFile = null;
							}
							Map<String,Object> params2 = new HashMap<String,Object>();
							// Before uploading, the content is rewritten with Uri.fromFile of the
							// video path. The attachment becomes the thumbnail file URI, or null
							// when that file does not exist.
							params2.put("url",Uri.fromFile(videoFile).toString());
							params2.put("size",wh);
							params2.put("time",time);
							params2.put("fileSize",fileSize);
							messageRecord.setMsg(GsonUtils.getInstance().parseIfNull(params2));
							if(FileUtils.checkFile(thumbTmpFile)) {
								messageRecord.setAttachment(Uri.fromFile(thumbTmpFile).toString());
							} else {
								messageRecord.setAttachment(null);
							}
							account.getDBStoreManager().getMessageDBStore().updateMessage(messageRecord);

							messageRecord.reloadVideoMessageBean(BaseApplication.app);
							EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageRecord));

							// The video is uploaded as kind 3, keyed by the flag.
							UploadController.getInstance().uploadFile(account, 3, 1, videoFile.getAbsolutePath(), messageRecord.getFlag(), new Listener<UploadFileResultBean>() {
								@Override
								public void onNext(Controller videoController, final UploadFileResultBean videoUrl) {
									//视频上传成功
									if(FileUtils.checkFile(thumbTmpFile)) {
									//封面文件存在
									UploadController.getInstance().uploadFile(account, 1, 1, thumbTmpFile.getAbsolutePath(), messageRecord.getFlag(), new Listener<UploadFileResultBean>() {
										@Override
										public void onNext(Controller controller, final UploadFileResultBean thumbUrl) {
											//视频上传成功, 封面上传成功
											runToAsyncCommandQueueWithDB(new Runnable() {
												@Override
												public void run() {
													try {
														// The local row keeps the local video as "url" and
														// the remote video as "urlBackup", and the remote
														// thumbnail URL goes into the attachment backup.
														Map<String,Object> params = new HashMap<String,Object>();
														params.put("url",Uri.fromFile(videoFile).toString());
														params.put("urlBackup",videoUrl.url);
														params.put("size",wh);
														params.put("time",time);
														params.put("fileSize",fileSize);
														messageRecord.setMsg(GsonUtils.getInstance().parseIfNull(params));
														messageRecord.setAttachmentBackUp(thumbUrl.url);
														account.getDBStoreManager().getMessageDBStore().updateMessage(messageRecord);
														EventBusUtil.getInstance().getMessageEventBus().post(
																new ChatAttachmentUploadEvent(1, user.uid, messageRecord.getFlag(), 1f));


														// The socket body instead carries the remote video
														// URL under "url" and passes the map itself as
														// content rather than a JSON string, so local paths
														// are not sent.
														Map<String,Object> params2 = new HashMap<String,Object>();
														params2.put("url",videoUrl.url);
														params2.put("size",wh);
														params2.put("time",time);
														params2.put("fileSize",fileSize);
														SendMessageRequestBody body = new SendMessageRequestBody();
														body.flag = messageRecord.getFlag();
														body.msgtype = messageRecord.getTargetType();
														body.targetid = messageRecord.getTargetId();
														body.type = messageRecord.getType();
														body.content = params2;
														body.attachment = thumbUrl.url;
														SocketMessage socketMessage = SocketMessage.getSendRequestMessage(body);
														MessageSenderImpl.getInstance().sendChatMessage(account, messageRecord.getFlag(), socketMessage);

													} catch (ClientException e) {
														sendFail(account, messageRecord, e);
													} catch(Exception e) {
														sendFail(account, messageRecord, new ClientException(e));
													}
												}
											});
										}

										@Override
										public void onError(Controller controller, ClientException error) {
											//视频上传成功， 封面上传失败
                                            sendFail(account, messageRecord, error);
										}
									}, new ProgressListener() {
										@Override
										public void onProgress(Controller controller, float progress) {
											// Thumbnail progress fills the second half: progress/2
											// + 0.5, so 0.4 shows as 0.7.
											EventBusUtil.getInstance().getMessageEventBus().post(
													new ChatAttachmentUploadEvent(1,user.uid,messageRecord.getFlag(),(progress/2 + 0.5f)));
										}
									});
									} else {
									//封面文件不存在，不上传
										runToAsyncCommandQueueWithDB(new Runnable() {
											@Override
											public void run() {
												try {
													Map<String,Object> params = new HashMap<String,Object>();
													// With no thumbnail, the local "url" entry and the
													// attachment backup are both set to "", leaving the
													// remote video only under "urlBackup".
													params.put("url","");
													params.put("urlBackup",videoUrl.url);
													params.put("size",wh);
													params.put("time",time);
													params.put("fileSize",fileSize);
													messageRecord.setMsg(GsonUtils.getInstance().parseIfNull(params));
													messageRecord.setAttachmentBackUp("");
													account.getDBStoreManager().getMessageDBStore().updateMessage(messageRecord);
													EventBusUtil.getInstance().getMessageEventBus().post(
															new ChatAttachmentUploadEvent(1, user.uid, messageRecord.getFlag(), 1f));


													Map<String,Object> params2 = new HashMap<String,Object>();
													params2.put("url",videoUrl.url);
													params2.put("size",wh);
													params2.put("time",time);
													params2.put("fileSize",fileSize);
													SendMessageRequestBody body = new SendMessageRequestBody();
													body.flag = messageRecord.getFlag();
													body.msgtype = messageRecord.getTargetType();
													body.targetid = messageRecord.getTargetId();
													body.type = messageRecord.getType();
													body.content = params2;
													body.attachment = "";
													SocketMessage socketMessage = SocketMessage.getSendRequestMessage(body);
													MessageSenderImpl.getInstance().sendChatMessage(account, messageRecord.getFlag(), socketMessage);

												} catch (ClientException e) {
													sendFail(account, messageRecord, e);
												} catch(Exception e) {
													sendFail(account, messageRecord, new ClientException(e));
												}
											}
										});

									}
								}

								@Override
								public void onError(Controller controller, ClientException error) {
									//视频上传失败
                                    sendFail(account, messageRecord, error);
								}
							}, new ProgressListener() {
								@Override
								public void onProgress(Controller controller, float progress) {
									// Video progress fills the first half: progress/2, so 0.6
									// shows as 0.3 and the bar stands at 0.5 when the video
									// finishes.
									EventBusUtil.getInstance().getMessageEventBus().post(
											new ChatAttachmentUploadEvent(1,user.uid,messageRecord.getFlag(),(progress/2)));
								}
							});
						}
					} catch (ClientException e) {
						sendFail(account,messageRecord,e);
					} catch(Exception e) {
						sendFail(account,messageRecord,new ClientException(e));
					}
				}
			});
			isSend = true;
		}
		return isSend;
	}

	private boolean sendHttpVideoMessageToUser(final Account account, final UserBean user, final Uri uri,
											  final Uri imageUri, final int width, final int height, final int time, final long fileSize) {
		// Nothing is uploaded here. The remote URL is stored as both url and urlBackup, progress
		// 1f is posted after saving, and the same map is sent as the body content.
		boolean isSend = false;
		if (account != null && user != null && uri!=null) {
			runToAsyncCommandQueueWithDB(new Runnable() {
				@Override
				public void run() {
					final long flag = System.nanoTime();
					final MessageModel messageRecord = new MessageModel();
					messageRecord.setFlag(flag);
					messageRecord.setUser("ME");
					messageRecord.setIsSend(1);
					messageRecord.setTargetType(1);
					messageRecord.setStatus(4);
					messageRecord.setTime(BaseApplication.getServerTime());
					messageRecord.setType(12);
					messageRecord.setTargetId(user.uid);

					// The thumbnail is recorded only when it is an http URL. A local or null
					// imageUri leaves the attachment unset, and body.attachment then takes
					// whatever getAttachment returns.
					if(imageUri!=null && imageUri.toString().startsWith("http")) {
						messageRecord.setAttachment(imageUri.toString());
						messageRecord.setAttachmentBackUp(imageUri.toString());
					}

					String wh = width+","+height;
					try {
						Map<String,Object> params = new HashMap<String,Object>();
						params.put("url",uri.toString());
						params.put("urlBackup",uri.toString());
						params.put("size",wh);
						params.put("time",time);
						params.put("fileSize",fileSize);
						messageRecord.setMsg(GsonUtils.getInstance().parseIfNull(params));

						if (account.getDBStoreManager().getMessageDBStore()
								.saveMessage(messageRecord) < 0) {
							sendFail(account,messageRecord,new ClientException("saveMessage error"));
						} else {
							EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageRecord));

							EventBusUtil.getInstance().getMessageEventBus().post(
									new ChatAttachmentUploadEvent(1,user.uid,flag,1f));

							SendMessageRequestBody body = new SendMessageRequestBody();
							body.flag = messageRecord.getFlag();
							body.msgtype = messageRecord.getTargetType();
							body.targetid = messageRecord.getTargetId();
							body.type = messageRecord.getType();
							body.content = params;
							body.attachment = messageRecord.getAttachment();
							SocketMessage socketMessage = SocketMessage.getSendRequestMessage(body);
							// The local flag holds the same value set on the record, so this send
							// matches the saved row.
							MessageSenderImpl.getInstance().sendChatMessage(account, flag, socketMessage);
						}
					} catch (ClientException e) {
						sendFail(account,messageRecord,e);
					} catch(Exception e) {
						sendFail(account,messageRecord,new ClientException(e));
					}
				}
			});
			isSend = true;
		}
		return isSend;
	}

	/**
	 * Loads one page of messages for target type 1 and user.uid, passing offset and count straight
	 * to the store. A null list is reported as an error. All errors carry an empty
	 * ClientException, so the store's own message is not passed on; only ClientException is
	 * caught.
	 */
	public Controller getMessagesForUser(final Account account, final UserBean user, final int offset,
										 final int count, Listener<List<MessageModel>> listener) {
		// The controller is created and started before the query is queued, and it is returned
		// immediately so the caller can hold it while the query runs.
		final Controller controller = new Controller(account,listener);
		callStart(controller);
		runToAsyncCommandQueueWithDB(new Runnable() {
			@Override
			public void run() {
				try {
					List<MessageModel> messagesResult = account.getDBStoreManager().getMessageDBStore().getMessages(
							1, user.uid, offset, count);
					if(messagesResult!=null) {
						callNext(controller,messagesResult);
						callComplete(controller);
					} else {
						callError(controller,new ClientException(""));
					}
				} catch (ClientException e) {
					callError(controller,new ClientException(""));
				}
			}
		});

		return controller;
	}

	/**
	 * Turns every outgoing message at status 4 or 0 into -1 and posts UpdateMessageEvent for each
	 * one. Status 4 is the value the send methods here give new records, so any such record still
	 * at 4 is shown as failed afterwards.
	 */
	public Controller resetSendingMessageStatus(final Account account, Listener<Boolean> listener) {
		final Controller controller = new Controller(account,listener);
		callStart(controller);
		runToAsyncCommandQueueWithDB(new Runnable() {
			@Override
			public void run() {
				try {
					List<MessageModel> messageModels = account.getDBStoreManager().getMessageDBStore().getSendMessagesWithStatus(4);
					for(MessageModel messageModel : messageModels) {
						if(messageModel!=null) {
							messageModel.setStatus(-1);
							account.getDBStoreManager().getMessageDBStore().updateMessage(messageModel);
							EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));

						}
					}

					// The second pass handles status 0 the same way. Null entries are skipped in
					// both passes, and true is reported only after both passes finish.
					messageModels = account.getDBStoreManager().getMessageDBStore().getSendMessagesWithStatus(0);
					for(MessageModel messageModel : messageModels) {
						if(messageModel!=null) {
							messageModel.setStatus(-1);
							account.getDBStoreManager().getMessageDBStore().updateMessage(messageModel);
							EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
						}
					}

					callNext(controller,true);
					callComplete(controller);
				} catch (ClientException e) {
					callError(controller,new ClientException(""));
				}
			}
		});

		return controller;
	}


	/**
	 * Reports the store's unread total across all messages as a long; a ClientException becomes an
	 * empty error.
	 */
	public Controller getUnReadedCount(final Account account, Listener<Long> listener) {
		final Controller controller = new Controller(account,listener);
		callStart(controller);
		runToAsyncCommandQueueWithDB(new Runnable() {
			@Override
			public void run() {
				try {
					long count = account.getDBStoreManager().getMessageDBStore().getAllUnReadedCount();
					callNext(controller, count);
					callComplete(controller);
				} catch (ClientException e) {
					callError(controller, new ClientException(""));
				}
			}
		});
		return controller;
	}

	/**
	 * Marks one message read by its model id; a false result from the store is reported as an
	 * error rather than as false.
	 */
	public Controller setReadedWithId(final Account account, final long id, Listener<Boolean> listener) {
		final Controller controller = new Controller(account,listener);
		callStart(controller);
		runToAsyncCommandQueueWithDB(new Runnable() {
			@Override
			public void run() {
				try {
					if(account.getDBStoreManager().getMessageDBStore().setReadedWithModelId(id)) {
						callNext(controller,true);
						callComplete(controller);
					} else {
						callError(controller,new ClientException(""));
					}
				} catch (ClientException e) {
					callError(controller,new ClientException(""));
				}
			}
		});
		return controller;
	}

	/**
	 * Same pattern as setReadedWithId, but marks read every message for the given target type and
	 * target id.
	 */
	public Controller setReadedWithTarget(final Account account, final int targetType, final long targetId, Listener<Boolean> listener) {
		final Controller controller = new Controller(account,listener);
		callStart(controller);
		runToAsyncCommandQueueWithDB(new Runnable() {
			@Override
			public void run() {
				try {
					if(account.getDBStoreManager().getMessageDBStore().setReadedWithTarget(targetType, targetId)) {
						callNext(controller,true);
						callComplete(controller);
					} else {
						callError(controller,new ClientException(""));
					}
				} catch (ClientException e) {
					callError(controller,new ClientException(""));
				}
			}
		});
		return controller;
	}

	/**
	 * Marks every message read. Unlike its sibling methods, it also catches any other Exception
	 * and reports it as an empty error.
	 */
	public Controller setReadedAllMessage(final Account account, Listener<Boolean> listener) {
		final Controller controller = new Controller(account,listener);
		callStart(controller);
		runToAsyncCommandQueueWithDB(new Runnable() {
			@Override
			public void run() {
				try {
					if(account.getDBStoreManager().getMessageDBStore().setReadedForAll()) {
						callNext(controller,true);
						callComplete(controller);
					} else {
						callError(controller,new ClientException(""));
					}
				} catch (ClientException e) {
					callError(controller,new ClientException(""));
				} catch(Exception e) {
					callError(controller,new ClientException(""));
				}
			}
		});
		return controller;
	}

	/**
	 * Default bound of 1080x1080, used for the full-size copy of an outgoing image.
	 */
	private File getSampleImageFile(Account account, String imageFilePath) {
		return getSampleImageFile(account,imageFilePath,1080,1080);
	}

	/**
	 * Returns the original file when both dimensions fit the bounds. Otherwise it decodes a
	 * sampled bitmap and saves it through PictureController with 100, keeping the original if
	 * decoding or saving gives nothing. With 1080x1080 bounds, 1000x900 is returned as is, while
	 * 800x1200 is resampled because its height exceeds 1080.
	 */
	private File getSampleImageFile(Account account, String imageFilePath, int requestWidth, int requestHeight) {
        File result = new File(imageFilePath);
        int[] wh = BitmapUtils.getBitmapSize(result);
		if (wh[0] > requestWidth || wh[1] > requestHeight) {
			//大图处理
			Bitmap bmp = BitmapUtils.decodeSampledBitmapFromFile(result,requestWidth,requestHeight);
			try {
				if (bmp != null && !bmp.isRecycled()) {
					File resultFile = PictureController.getInstance().savePicToTmpDirSync(account,bmp, 100);
					if (resultFile != null) {
                        result = resultFile;
					}
				}
			} finally {
				// The bitmap is recycled in finally so its pixel memory is released whether saving
				// succeeded or threw.
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
		}
		return result;
	}

	/**
	 * Downloads a voice message's URL into the cache file that the app's video cache proxy assigns
	 * to that URL, writing to a ".tmp" sibling and renaming it on completion. Progress and results
	 * come from DownloadController callbacks, not from the DB queue.
	 */
	public Controller downloadVoiceMessage(Account account, final MessageModel messageModel, Listener<File> listener) {
		final Controller controller = new Controller(account,listener);
		VoiceMessage voiceMessage = messageModel.getVoiceMessageBean();
		// A record with no voice bean fails at once: start and error are reported and no download
		// begins.
		if(voiceMessage == null) {
			callStart(controller);
			callError(controller,new ClientException(PetStringUtil.getString(R.string.pet_text_2281)));
		} else {
			String url = voiceMessage.voiceUri.toString();
			final File videoCacheFile = BaseApplication.app.getVideoCacheProxy().getCacheFile(url);
			final File videoCacheTmpFile = new File(videoCacheFile.getParentFile(),videoCacheFile.getName()+".tmp");
			// Both files are deleted first so a stale cache file or partial .tmp cannot be
			// reported as this download.
			videoCacheFile.delete();
			videoCacheTmpFile.delete();
			DownloadController.getInstance().download(url, videoCacheTmpFile, new DownloadController.DownloadListener(){
				@Override
				public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
					// callStart is issued from the pending callback, not when download is called.
					callStart(controller);
				}
				@Override
				public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes,
									  int totalBytes) {

				}

				@Override
				public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

				}

                @Override
                public void blockComplete(BaseDownloadTask task) {

                }

				@Override
				public void completed(BaseDownloadTask task) {
					// The destination is deleted before the rename because File.renameTo can fail
					// when the target already exists on some platforms.
					videoCacheFile.delete();
					if(videoCacheTmpFile.renameTo(videoCacheFile)){
						// Every outcome posts UpdateMessageEvent for the record, success included,
						// so views showing it are refreshed.
						EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
						callNext(controller,videoCacheFile);
						callComplete(controller);
					} else {
					// A failed rename removes both files and reports the same error string as a
					// download error.
					videoCacheFile.delete();
					videoCacheTmpFile.delete();
					EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
					callError(controller,new ClientException(PetStringUtil.getString(R.string.pet_text_2281)));
					}
				}

				@Override
				public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
					// A pause is treated as a failure: both files are removed and an error is
					// reported.
					videoCacheFile.delete();
					videoCacheTmpFile.delete();
					EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
					callError(controller,new ClientException(PetStringUtil.getString(R.string.pet_text_2281)));
				}

				@Override
				public void error(BaseDownloadTask task, Throwable e) {
					videoCacheFile.delete();
					videoCacheTmpFile.delete();
					EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
					callError(controller,new ClientException(PetStringUtil.getString(R.string.pet_text_2281)));
				}

				@Override
				public void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {

				}

				@Override
				public void warn(BaseDownloadTask task) {
					// warn reports an error without deleting either file.
					EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
					callError(controller,new ClientException(PetStringUtil.getString(R.string.pet_text_2281)));
				}


			});
		}
		return controller;
	}

	public Controller getUnReadVoiceMessageForUser(final Account account, final UserBean targetUser,final long id,
			Listener<MessageModel> listener) {
		final Controller controller = new Controller(account,listener);
		callStart(controller);
		runToAsyncCommandQueueWithDB(new Runnable() {
			@Override
			public void run() {
				try {
					MessageModel messageModel = account.getDBStoreManager().getMessageDBStore().getReceiveMessageWithSomeArgs(
							1, targetUser.uid, 3, id, 0);
					if(messageModel!=null) {
						callNext(controller,messageModel);
						callComplete(controller);
					} else {
						callError(controller,new ClientException(""));
					}
				} catch (ClientException e) {
					callError(controller,new ClientException(""));
				}
			}
		});
		return controller;
	}

	public Controller setReadedVoiceMessageForUser(final Account account, final UserBean targetUser,final long targetMessageId,
			Listener<Boolean> listener) {
		final Controller controller = new Controller(account,listener);
		callStart(controller);
		runToAsyncCommandQueueWithDB(new Runnable() {
			@Override
			public void run() {
				try {
					account.getDBStoreManager().getMessageDBStore().setMessageForUserWithTag1(targetMessageId, 1);
					if(listener!=null) {
						callNext(controller,true);
						callComplete(controller);
					}
				} catch (ClientException e) {
					callError(controller,new ClientException(""));
				}
			}
		});
		return controller;
	}

}
