/*
 * Maps an ActiveAndroid row of the birthdaycardsprofile table, one property per named column, with
 * id and save inherited from Model. Strings default to empty and templatenumber defaults to 1.
 */
package com.jalvolix.birthdayinvitationmaker

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "birthdaycardsprofile")
class Profile(
    @Column(name = "name")
    var name: String = "",
    @Column(name = "filename")
    var filename: String = "",
    @Column(name = "cardjson")
    var cardjson: String = "",
    @Column(name = "savedjson")
    var savedjson: String = "",
    @Column(name = "photo")
    var photo: String = "",
    @Column(name = "nilavaram")
    var nilavaram: String = "",
    @Column(name = "templatenumber")
    var templatenumber: Int = 1
) : Model()
