/*
 * Marks an attachment as an image; it adds nothing to EsimAttachment.
 */
package com.teltemex.cgphone.chat.attachment;

import com.dorsarex.voipengine.chat.EsimAttachment;

public class ImageAttachment extends EsimAttachment {
}
