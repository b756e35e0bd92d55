package org.jivesoftware.smack.packet;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasatec.cooee.messenger.UserConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Chat message packet holding per-language subjects and bodies plus media, contact and list-row
 * state; toXML writes it as a "b" element with short attribute names.
 */
public class CMMessage extends Packet {

	/**
	 * Entries are equal only when both language and text match, so two entries with the same
	 * language but different text can both be present; lookups by language return whichever the
	 * HashSet iteration meets first.
	 */
	private final Set<Subject> subjects = new HashSet<Subject>();
	private final Set<MessageContent> bodies = new HashSet<MessageContent>();
	/**
	 * nr is the default and is the one type toXML leaves out of the "e" attribute.
	 */
	private Type type = Type.nr;
	/**
	 * Null means toXML writes no "m" attribute and writes the default body as plain text.
	 */
	private MessageType msgType = null;
	private String thread = null;
	private String language;
	private String unreaded;

	private int unreadCount;
	private String messageStatus;
	private String messageGroupUserName;
	private String rasterImage, mediaUserName, historyTimeStamp, location,
			mediaSize, mediaDuration, mediaServerURL, mediaLocalURL;
	private boolean isMessagemine, isItemEnabled, isRowSelected, mediaUDStatus,
			isRetry;
	/**
	 * These views and the row flags are never serialized and never compared in equals or hashCode.
	 */
	private ProgressBar progressBar, tempProgressBar;
	private ImageView imageProgress;
	private TextView textProgress;
	private String contactName, mediaCapt, mobileNumbers, emailID;
	private Long messageTime;
	private int progress;

	public CMMessage() {
	}

	/**
	 * @param to
	 *            jid id
	 */
	public CMMessage(String to) {
		setMessageTo(to);
	}

	/**
	 * @param to
	 *            jid id
	 * @param type
	 *            message type
	 */
	public CMMessage(String to, Type type) {
		setMessageTo(to);
		this.type = type;
	}

	public boolean isRetry() {
		return isRetry;
	}

	public void setIsRetry(boolean isRetry) {
		this.isRetry = isRetry;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public String getUnreaded() {
		return unreaded;
	}

	public void setUnreaded(String unreaded) {
		this.unreaded = unreaded;
	}

	public ImageView getImageProgress() {
		return imageProgress;
	}

	public void setImageProgress(ImageView imageProgress) {
		this.imageProgress = imageProgress;
	}

	public TextView getTextProgress() {
		return textProgress;
	}

	public void setTextProgress(TextView textProgress) {
		this.textProgress = textProgress;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public ProgressBar getTempProgressBar() {
		return tempProgressBar;
	}

	public void setTempProgressBar(ProgressBar tempProgressBar) {
		this.tempProgressBar = tempProgressBar;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean isMessagemine() {
		return isMessagemine;
	}

	public void setMessageMine(boolean isMessagemine) {
		this.isMessagemine = isMessagemine;
	}

	public boolean isRowSelected() {
		return isRowSelected;
	}

	public void setIsRowSelected(boolean isRowSelected) {
		this.isRowSelected = isRowSelected;
	}

	public String getMessageStatus() {
		return messageStatus;
	}

	public void setMessageStatus(String messageStatus) {
		this.messageStatus = messageStatus;
	}

	public String getGroupUserName() {
		return messageGroupUserName;
	}

	public void setGroupUserName(String messageGroupUserName) {
		this.messageGroupUserName = messageGroupUserName;
	}

	public boolean isItemEnabled() {
		return isItemEnabled;
	}

	public void setItemEnabled(boolean isItemEnabled) {
		this.isItemEnabled = isItemEnabled;
	}

	public boolean isMediaUDStatus() {
		return mediaUDStatus;
	}

	public void setMediaUDStatus(boolean mediaUDStatus) {
		this.mediaUDStatus = mediaUDStatus;
	}

	public String getMediaUserName() {
		return mediaUserName;
	}

	public void setMediaUserName(String mediaUserName) {
		this.mediaUserName = mediaUserName;
	}

	public String getMediaCapt() {
		return mediaCapt;
	}

	public void setMediaCapt(String mediaCapt) {
		this.mediaCapt = mediaCapt;
	}

	@Override
	public String toString() {
		// Concatenating "" turns a missing default body into the text "null" instead of returning
		// null.
		return this.getMessageContent() + "";
	}

	public MessageType getMediaType() {
		return msgType;
	}

	public void setMessageMediaType(MessageType msgType) {
		this.msgType = msgType;
	}

	public String getRaster() {
		return rasterImage;
	}

	public void setRaster(String rasterImage) {
		this.rasterImage = rasterImage;
	}

	public String getMediaSize() {
		return mediaSize;
	}

	public void setMediaSize(String mediaSize) {
		this.mediaSize = mediaSize;
	}

	public String getMediaDuration() {
		return mediaDuration;
	}

	public void setMediaDuration(String mediaDuration) {
		this.mediaDuration = mediaDuration;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getTimeStamp() {
		return historyTimeStamp;
	}

	public void setHistoryTimeStamp(String historyTimeStamp) {
		this.historyTimeStamp = historyTimeStamp;
	}

	/**
	 * Media type of the message; the constant name is written to the "m"
	 * attribute of the XML.
	 */
	public enum MessageType {
		t, st, i, ao, au, af, v, lc, cn, gv, md, ma, na, ml, al, gn, db, fl, un, lm, bcd, date, tp, uv, nr, blck, unb, cr
	}

	/**
	 * Written by constant name to the "e" attribute, except nr, which is never written.
	 */
	public enum Type {

		/**
		 * (Default) a normal text message.
		 */
		nr,

		g,

		f,

		/**
		 * a text message to be displayed in scrolling marquee displays.
		 */
		headline,

		/**
		 * indicates a messaging error.
		 */
		j;

		/**
		 * Any string that is not an exact constant name, including null or a different case, maps
		 * to nr instead of throwing.
		 */
		public static Type fromString(String name) {
			try {
				return valueOf(name);
			} catch (Exception e) {
				return nr;
			}
		}
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getMobileNumbers() {
		return mobileNumbers;
	}

	public void setMobileNumbers(String mobileNumbers) {
		this.mobileNumbers = mobileNumbers;
	}

	public String getEmailID() {
		return emailID;
	}

	public void setEmailID(String emailID) {
		this.emailID = emailID;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		// Null is rejected here; use nr to return to the default that toXML omits.
		if (type == null) {
			throw new IllegalArgumentException("Type cannot be null.");
		}
		this.type = type;
	}

	/**
	 * Returns the default subject of the packet.
	 * 
	 * @return the default subject.
	 */
	public String getSubject() {
		return getSubject(null);
	}

	/**
	 * Sets the default subject. If the subject passed in is null, then the
	 * default subject will be removed.
	 * 
	 * @param subject
	 *            the default subject.
	 * @see #addSubject(String, String)
	 */
	public void setSubject(String subject) {
		// Removes only the first subject found for the resolved default language; "" resolves the
		// same as null.
		if (subject == null) {
			removeSubject("");
		} else {
			// This adds and does not replace: an existing default subject with different text
			// stays in the set beside the new one.
			addSubject(null, subject);
		}
	}

	/**
	 * Returns the subject corresponding to the language, or <tt>null</tt> if
	 * the subject doesn't exist. If language is set to <tt>null</tt> the
	 * default subject will be returned.
	 * 
	 * @param language
	 *            the language of the subject going to be returned.
	 * @return the subject related to the <tt>language</tt> parameter,
	 *         <tt>null</tt> if the subject with the specific language doesn't
	 *         exist.
	 */
	public String getSubject(String language) {
		Subject subject = getMessageSubject(language);
		return subject == null ? null : subject.subject;
	}

	/**
	 * @param language
	 *            language of the subject being retrieved. If null, then the
	 *            default subject will be retrieved.
	 * @return the matching subject or null.
	 */
	private Subject getMessageSubject(String language) {
		String lang = determineLanguage(language);
		// Iteration order of a HashSet is unspecified, so with several subjects for one language
		// the result is not predictable.
		for (Subject subject : subjects) {
			if (lang.equals(subject.language)) {
				return subject;
			}
		}
		return null;
	}

	/**
	 * Returns an unmodifiable collection of the subjects in the message. The
	 * subjects will includes the default subject as well as all alternate
	 * languages. If no subject was set then the collection will be empty.
	 * 
	 * @return an unmodifiable collection of the subjects in the message.
	 */
	public Collection<Subject> getSubjects() {
		// This is a read-only view, so later adds and removes show through it.
		return Collections.unmodifiableCollection(subjects);
	}

	/**
	 * Adds a new subject with its associated language to the message. A null
	 * language can be used to add the default subject.
	 * <p>
	 * 
	 * So as to add the default subject:
	 * 
	 * <pre>
	 * addSubject(null, &quot;Some subject&quot;);
	 * </pre>
	 * 
	 * 
	 * @param language
	 *            subject language or null.
	 * @param subject
	 *            subject to add for the specified language.
	 * @return the newly created subject.
	 */
	public Subject addSubject(String language, String subject) {
		// The language is resolved at add time. After a later setLanguage("fr"), null lookups
		// resolve to "fr" and no longer find entries stored under the old language.
		String lang = determineLanguage(language);
		Subject newSubject = new Subject(lang, subject);
		// An identical language and text pair is not stored twice, but the new instance is still
		// returned, not the one held in the set.
		subjects.add(newSubject);
		return newSubject;
	}

	/**
	 * Removes the subject associated with the specified language. Subject
	 * languages can be removed by passing the language. To remove the default
	 * subject, pass null for the language value.
	 * 
	 * @param language
	 *            language of subject to remove.
	 * @return true if a message subject corresponding to the specified language
	 *         was removed successfully, false otherwise.
	 */
	public boolean removeSubject(String language) {
		String lang = determineLanguage(language);
		for (Subject subject : subjects) {
			if (lang.equals(subject.language)) {
				// Returning right after the remove keeps the for-each from continuing over a
				// changed set. Other entries with the same language stay.
				return subjects.remove(subject);
			}
		}

		return false;
	}

	/**
	 * Removes the specified subject. Message subjects can be removed by passing
	 * the Subject instance. But to remove the default subject, prefer the
	 * {@link #removeSubject(String)} method.
	 * 
	 * @param subject
	 *            subject.
	 * @return true if a message subject was removed successfully, false
	 *         otherwise.
	 * @see #removeSubject(String)
	 */
	public boolean removeSubject(Subject subject) {
		return subjects.remove(subject);
	}

	public Collection<String> getSubjectLanguages() {
		// Only the default-language entry found first is left out; other entries sharing that
		// language are listed under it.
		Subject messageSubject = getMessageSubject(null);
		List<String> list = new ArrayList<String>();
		for (Subject subject : subjects) {
			if (!subject.equals(messageSubject)) {
				list.add(subject.language);
			}
		}
		return Collections.unmodifiableCollection(list);
	}

	/**
	 * Returns the default message content of the packet.
	 * 
	 * @return the default message body.
	 */
	public String getMessageContent() {
		return getBody(null);
	}

	/**
	 * Sets the default message content. If the message content passed in is
	 * null, then the default message content will be removed.
	 * 
	 * @param message
	 *            the default message content.
	 * @see #addBody(String, String)
	 */
	public void setMessageContent(String message) {
		// Bodies follow the same language and duplicate rules as the subject methods above.
		if (message == null) {
			removeBody("");
		} else {
			addBody(null, message);
		}
	}

	/**
	 * Returns the message body corresponding to the language, or <tt>null</tt>
	 * if the message body of the language specified doesn't exist. If language
	 * is set to <tt>null</tt> the default message body will be returned.
	 * <p>
	 * 
	 * Note: Message subject and message content share the same language
	 * identifiers for the specified message content of the language.
	 * 
	 * @param language
	 *            the language of the message body going to be returned.
	 * @return the body related to the <tt>language</tt> parameter,
	 *         <tt>null</tt> if the message body with the specified language
	 *         doesn't exist.
	 */
	public String getBody(String language) {
		MessageContent message = getMessageBody(language);
		return message == null ? null : message.message;
	}

	/**
	 * @param language
	 *            language of the message body being retrieved. If null, then
	 *            the default message body will be retrieved.
	 * @return the matching message body or null.
	 */
	private MessageContent getMessageBody(String language) {
		String lang = determineLanguage(language);
		for (MessageContent message : bodies) {
			if (lang.equals(message.language)) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Returns an unmodifiable collection of the bodies in the message. The
	 * bodies will includes the default body as well as all alternate languages.
	 * If no bodies were set then the collection will be empty.
	 * 
	 * @return an unmodifiable collection of the bodies in the message.
	 */
	public Collection<MessageContent> getBodies() {
		return Collections.unmodifiableCollection(bodies);
	}

	/**
	 * Adds a new body to the message with the specified language.
	 * <p>
	 * 
	 * So as to add the default body:
	 * 
	 * <pre>
	 * addBody(null, &quot;Some body&quot;);
	 * </pre>
	 * 
	 * 
	 * @param language
	 *            body language or null.
	 * @param message
	 *            message to add for the specified language.
	 * @return the newly created body.
	 */
	public MessageContent addBody(String language, String message) {
		String lang = determineLanguage(language);
		MessageContent newMessage = new MessageContent(lang, message);
		bodies.add(newMessage);
		return newMessage;
	}

	/**
	 * Removes the body associated with the specified language. Message bodies
	 * can be removed by passing the language. To remove the default body, pass
	 * null for the language value.
	 * 
	 * @param language
	 *            language of body to remove.
	 * @return true if a message body corresponding to the specified language
	 *         was removed successfully, false otherwise.
	 */
	public boolean removeBody(String language) {
		String lang = determineLanguage(language);
		for (MessageContent message : bodies) {
			if (lang.equals(message.language)) {
				return bodies.remove(message);
			}
		}

		return false;
	}

	/**
	 * Removes the specified body. Message bodies can be removed by passing the
	 * body. But to remove the default body, prefer the
	 * {@link #removeBody(String)} method.
	 * 
	 * @param body
	 *            the message body to remove.
	 * @return true if a message body was removed successfully, false otherwise.
	 * @see #removeBody(String)
	 */
	public boolean removeBody(MessageContent body) {
		return bodies.remove(body);
	}

	public Collection<String> getBodyLanguages() {
		// As with subjects, only the first default-language body is left out of the list.
		MessageContent messageBody = getMessageBody(null);
		List<String> list = new ArrayList<String>();
		for (MessageContent message : bodies) {
			if (!message.equals(messageBody)) {
				list.add(message.language);
			}
		}
		return Collections.unmodifiableCollection(list);
	}

	/**
	 * Returns the thread id of the message, which is a unique identifier for a
	 * sequence of message-response pairs (akin to a message session like a
	 * session in a web application). If the message does not have a thread id
	 * (the thread id is <tt>null</tt>) then it does not not have a thread id.
	 * <p>
	 * 
	 * Thread ids should not be confused with a message ID (<tt>getMessageID()</tt>),
	 * which is a unique identification for each message. Thread ids are used to
	 * link related messages together.
	 * 
	 * @return the thread id of the message or <tt>null</tt> if there isn't one
	 */
	public String getThread() {
		return thread;
	}

	/**
	 * Sets the thread id. Each message can be assigned a thread id which allows
	 * conversations between two or more participants to be linked together.
	 * <p>
	 * 
	 * Thread ids should not be confused with a message ID (<tt>getMessageID()</tt>),
	 * which is a unique identification for each message. Thread ids are used to
	 * link related messages together.
	 * 
	 * @param thread
	 *            the thread id.
	 */
	public void setThread(String thread) {
		this.thread = thread;
	}

	/**
	 * Returns the xml:lang of this Packet, or <tt>null</tt> if one has not been
	 * set.
	 * 
	 * @return the xml:lang of this packet.
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Sets the xml:lang of this packet. Set to <tt>null</tt> to remove the
	 * xml:lang.
	 * 
	 * @param language
	 *            the xml:lang of the packet.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Resolution order: "" counts as null, then this packet's xml:lang, then the Packet default.
	 * Example: after setLanguage("fr"), addBody(null, "x") is stored under "fr".
	 */
	private String determineLanguage(String language) {
		if ("".equals(language)) {
			language = null;
		}

		// Fall back to the language of the message
		if (language == null && this.language != null) {
			language = this.language;
		}

		// Fall back to the default language
		if (language == null) {
			language = this.getDefaultLanguage();
		}
		return language;
	}

	/**
	 * Element and attribute names are short forms: "b" message, "s" body, "sj" subject. Every
	 * optional attribute is written only when its value is non-null.
	 */
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<b");
		if (getXmlns() != null) {
			buf.append(" ns=\"").append(getXmlns()).append("\"");
		}
		if (language != null) {
			buf.append(" xml:lang=\"")
					.append(StringUtils.escapeForXML(getLanguage()))
					.append("\"");
		}
		if (getMessageID() != null) {
			buf.append(" d=\"").append(StringUtils.escapeForXML(getMessageID())).append("\"");
		}
		if (getMessageTo() != null) {
			buf.append(" c=\"").append(StringUtils.escapeForXML(getMessageTo()))
					.append("\"");
		}
		if (getMessageFrom() != null) {
			// With a history timestamp, the sender is written as stored. Otherwise the domain name
			// is joined on by plain concatenation, so any separator must already be in it. With
			// neither, no "a" attribute is written.
			if (getTimeStamp() != null) {
				buf.append(" a=\"")
						.append(StringUtils
								.escapeForXML(getMessageFrom())).append("\"");
			} else if (UserConfig.getDomainName() != null) {
				buf.append(" a=\"")
						.append(StringUtils
								.escapeForXML(getMessageFrom()
										+ UserConfig.getDomainName()))
						.append("\"");
			}
		}
		if (getMediaType() != null) {
			buf.append(" m=\"")
					.append(StringUtils.escapeForXML(getMediaType().toString()))
					.append("\"");
		}
		if (getMediaCapt() != null) {
			buf.append(" cp=\"").append(StringUtils.escapeForXML(getMediaCapt()))
					.append("\"");
		}
		if (getMediaSize() != null) {
			buf.append(" h=\"").append(StringUtils.escapeForXML(getMediaSize()))
					.append("\"");
		}
		if (getMediaDuration() != null) {
			buf.append(" l=\"").append(StringUtils.escapeForXML(getMediaDuration()))
					.append("\"");
		}
		if (getServerURL() != null) {
			buf.append(" n=\"").append(StringUtils.escapeForXML(getServerURL()))
					.append("\"");
		}
		if (getLocation() != null) {
			buf.append(" lc=\"").append(StringUtils.escapeForXML(getLocation()))
					.append("\"");
		}
		if (getContactName() != null) {
			buf.append(" nm=\"")
					.append(StringUtils.escapeForXML(getContactName()))
					.append("\"");
		}
		if (getMobileNumbers() != null) {
			buf.append(" p=\"")
					.append(StringUtils.escapeForXML(getMobileNumbers()))
					.append("\"");
		}
		if (getEmailID() != null) {
			buf.append(" el=\"").append(StringUtils.escapeForXML(getEmailID()))
					.append("\"");
		}
		// Only types other than nr are written, by constant name.
		if (type != Type.nr) {
			buf.append(" e=\"").append(type).append("\"");
		}
		buf.append(">");

		// Add the subjects in the default language
		Subject defaultMessageSubject = getMessageSubject(null);
		if (defaultMessageSubject != null) {
			buf.append("<sj>").append(
					StringUtils.escapeForXML(defaultMessageSubject.subject))
					.append("</sj>");
		}
		// Add the other subject languages
		for (Subject subject : getSubjects()) {
			if (subject.equals(defaultMessageSubject)) {
				continue;
			}
			buf.append("<sj xml:lang=\"")
					.append(StringUtils.escapeForXML(subject.language))
					.append("\">")
					.append(StringUtils.escapeForXML(subject.subject))
					.append("</sj>");

		}
		// Add the default message body
		MessageContent defaultMessageContent = getMessageBody(null);
		if (defaultMessageContent != null) {
			// For image and video media the default body text is not sent; the "s" element carries
			// getRaster() instead. This happens only when a default body exists, so such a message
			// needs a default body for its raster to be written.
			if (getMediaType() != null && getMediaType() == MessageType.i) {
				buf.append("<s>")
						.append(StringUtils.escapeForXML(getRaster()))
						.append("</s>");
			} else if (getMediaType() != null
					&& getMediaType() == MessageType.v) {
				buf.append("<s>")
						.append(StringUtils.escapeForXML(getRaster()))
						.append("</s>");
			} else {
				buf.append("<s>")
						.append(StringUtils.escapeForXML(defaultMessageContent.message))
						.append("</s>");
			}
		}
		// Add the other message body languages
		for (MessageContent message : getBodies()) {
			// Bodies in other languages are always written as their own text, even for image or
			// video messages.
			if (message.equals(defaultMessageContent)) {
				continue;
			}
			buf.append("<s xml:lang=\"")
					.append(StringUtils.escapeForXML(message.getLanguage()))
					.append("\">")
					.append(StringUtils.escapeForXML(message.getMessage()))
					.append("</s>");
		}

		if (thread != null) {
			buf.append("<thread>").append(StringUtils.escapeForXML(thread))
					.append("</thread>");
		}
		// Append the error subpacket if the message type is an error.
		if (type == Type.j) {
			XMPPError error = getError();
			if (error != null) {
				buf.append(error.toXML());
			}
		}
		// Add the extensions
		buf.append(getExtensionsXML());
		buf.append("</b>");
		return buf.toString();
	}

	/**
	 * Returns true if the specified Object is equal to this Message. The packet
	 * fields, the message bodies, the language, the subjects, the thread and
	 * the type must be equal for the objects to be considered equal.
	 * 
	 * @param obj
	 *            the object to compare against.
	 * @return true if the specified Object is equal to this Message.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (this == obj) {
			isEqual = true;
		} else {
			if (obj == null || getClass() != obj.getClass()) {
				isEqual = false;
			} else {
				CMMessage order = (CMMessage) obj;
				// Besides the Packet fields, only bodies, language, subjects, thread and type
				// count. Messages that differ only in media, contact or row state are equal.
				if (super.equals(order)) {

					// Do a early check
					if (bodies.size() != order.bodies.size()
							|| !bodies.containsAll(order.bodies)) {
						return false;
					}
					if (language != null ? !language.equals(order.language)
							: order.language != null) {
						return false;
					}
					if (subjects.size() != order.subjects.size()
							|| !subjects.containsAll(order.subjects)) {
						isEqual = false;
					} else if (thread != null ? !thread.equals(order.thread)
							: order.thread != null) {
						isEqual = false;
					} else if (type != order.type) {
						isEqual = false;
					} else {
						isEqual = true;
					}
				} else {
					isEqual = false;
				}
			}
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, minus the Packet fields, so equal messages hash equally.
		// Changing any of them while the message sits in a hashed collection changes its hash.
		int result = type != null ? type.hashCode() : 0;
		result = 31 * result + subjects.hashCode();
		result = 31 * result + (thread != null ? thread.hashCode() : 0);
		result = 31 * result + (language != null ? language.hashCode() : 0);
		result = 31 * result + bodies.hashCode();

		return result;
	}

	/**
	 * Represents a message body, which is made up of a language and message
	 * pair.
	 * 
	 */
	public static class MessageContent {

		private String language;
		private String message;

		/**
		 * Creates a new message body.
		 * 
		 * @param language
		 *            the xml:lang of the body.
		 * @param message
		 *            the message text.
		 */
		private MessageContent(String language, String message) {
			// The constructor is private, so only CMMessage creates bodies, always with a resolved
			// language. Nulls are refused so equals and hashCode never meet them.
			if (language == null) {
				throw new NullPointerException("Language cannot be null.");
			}
			if (message == null) {
				throw new NullPointerException("Message cannot be null.");
			}
			this.language = language;
			this.message = message;
		}

		/**
		 * Returns the xml:lang of the body.
		 * 
		 * @return the xml:lang of the body.
		 */
		public String getLanguage() {
			return language;
		}

		/**
		 * Returns the message text.
		 * 
		 * @return the message text.
		 */
		public String getMessage() {
			return message;
		}

		@Override
		public int hashCode() {
			// Combines exactly the two fields compared in equals: (31 + language hash) * 31 + text
			// hash.
			int result = 31 + language.hashCode();
			result = 31 * result + message.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			MessageContent content = (MessageContent) o;
			if (!language.equals(content.language)
					|| !message.equals(content.message)) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Represents a message subject, which is made up of a language and subject
	 * pair.
	 * 
	 */
	public static class Subject {

		private String language;
		private String subject;

		/**
		 * Creates a new message subject.
		 * 
		 * @param language
		 *            the xml:lang of the subject.
		 * @param subject
		 *            the subject text.
		 */
		private Subject(String language, String subject) {
			// Same rules as MessageContent: created only by CMMessage, and no null language or
			// text.
			if (language == null) {
				throw new NullPointerException("Language cannot be null.");
			}
			if (subject == null) {
				throw new NullPointerException("Subject cannot be null.");
			}
			this.language = language;
			this.subject = subject;
		}

		/**
		 * Returns the xml:lang of the subject.
		 * 
		 * @return the xml:lang of the subject.
		 */
		public String getLanguage() {
			return language;
		}

		/**
		 * Returns the subject text.
		 * 
		 * @return the subject text.
		 */
		public String getSubject() {
			return subject;
		}

		@Override
		public int hashCode() {
			int result = 31 + language.hashCode();
			result = 31 * result + subject.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			Subject subject1 = (Subject) o;
			if (!language.equals(subject1.language)
					|| !subject.equals(subject1.subject)) {
				return false;
			}

			return true;
		}

	}

	public Long getMessageTime() {
		return messageTime;
	}

	public void setMessageTime(Long messageTime) {
		this.messageTime = messageTime;
	}

	public String getServerURL() {
		return mediaServerURL;
	}

	public void setMediaServerURL(String mediaServerURL) {
		this.mediaServerURL = mediaServerURL;
	}

	public String getMediaLocalURL() {
		return mediaLocalURL;
	}

	public void setMediaLocalURL(String mediaLocalURL) {
		this.mediaLocalURL = mediaLocalURL;
	}
}
