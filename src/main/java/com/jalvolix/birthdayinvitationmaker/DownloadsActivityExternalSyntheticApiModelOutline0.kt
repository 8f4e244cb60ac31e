/*
 * Declares an empty class with no fields, members or behavior.
 */
package com.jalvolix.birthdayinvitationmaker

class `DownloadsActivity$$ExternalSyntheticApiModelOutline0` {
}
