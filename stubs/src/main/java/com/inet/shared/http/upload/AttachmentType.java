/*
 * Stand-in for the host framework's AttachmentType: how an uploaded file is used.
 */
package com.inet.shared.http.upload;

/**
 * How an uploaded file is used.
 */
public enum AttachmentType {
    /** a file attached to a text */
    Attachment,
    /** an image shown inside an HTML text */
    EmbeddedImage,
    /** a file that belongs to a signature */
    Signature
}
