/*
 * Two choices: a frame with no checksum, or one whose footer carries an XOR checksum.
 */
package com.solvilio.cmbsdk;

/** The checksum digit after "||" of a DMCC frame. */
enum ChecksumType {
    NoChecksum,
    XorAtFooter
}
