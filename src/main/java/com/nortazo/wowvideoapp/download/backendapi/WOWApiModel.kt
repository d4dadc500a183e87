/*
 * Defines plain data holders for the content hierarchy (books, units, unit parts, videos), the
 * login credential payloads and the token result, plus one stateless helper that turns a backend
 * date string into a Date. The content classes refer to each other through integer ids, except
 * that a Unit carries its own UnitParts list. Video is Serializable, and its Links values are
 * DownloadLinkData, which is Serializable too.
 */
package com.nortazo.wowvideoapp.download.backendapi

import android.annotation.SuppressLint
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date

object WOWApiModel {
    /*
    TOP LEVEL ENTITIES
    ==================
    Book
    Unit
    UnitPart
    Video
    ACCOUNT INFO
    """""""""""""""""
    Credentials
    CredentialsFb
    CredentialsGoogle
    CredentialsApple
    LoginResult




    SUB-ENTITIES
    ============
    DownloadLinkData
    */


    /*
    TOP LEVEL ENTITIES
     */
    data class Book(
            val BookId          : Int?,
            val BookTitle       : String?,
        val IconURIs        : Map<String, String>?,
        val Subscribed      : String?,
        val Position        : Int?,
        val BookColor       : String?
    )


    /**
     * Available and isBonus default to false when not given, and isBonus is a var, so it can be
     * set after construction.
     */
    data class Unit(
        val BookId          : Int?,
        val UnitId          : Int?,
        val Available       : Boolean = false,
        val UnitNumber       : Int?,
        val UnitParts        : List<UnitPart>?,
        val PictureURIs        : Map<String, String>?,
        var isBonus         : Boolean = false
    )   {
        enum class UnitType(val string: String) {
            Education("education"),
            Bonus("bonus")
        }
    }


    /**
     * UnitNumber, UnitId, isBonus and Available are vars, so they can be filled in after the part
     * is built.
     */
    data class UnitPart(
        val UnitPartId      : Int?,
        val PartNumber      : Int?,
        val PictureURIs     : Map<String, String>?,
        var UnitNumber      : Int?,
        var UnitId          : Int?,
        var isBonus         : Boolean = false,
        var Available       : Boolean = false
    )


    data class Video(
        val VideoId         : Int?,
        val VimeoId         : String?,
        val BookId          : Int?,
        val UnitId          : Int?,
        val UnitPartId      : Int?,
        val Type            : String?,
        val ThumbnailURIs   : Map<String, String>?,
        val Links           : Map<String, DownloadLinkData>?,
        var UnitNumber      : Int?,
        var UnitPartNumber  : Int?,
        var UnitType        : String?,
        var Position        : Int?
    ):Serializable {
        enum class VideoType(val string: String) {
            Intro("intro"),
            Song("song"),
            Story("story")
        }
    }


    /*
    ACCOUNT INFO
     */
        data class Credentials(
            val username: String?,
            val password: String?
        )
        data class CredentialsFb(
            val facebook_id: String?,
            val facebook_token: String?
        )
        data class CredentialsGoogle(
            val google_token: String?
        )
        data class CredentialsApple(
            val apple_token: String?
        )
        data class LoginResult(
            val token: String?
        )


    /*
    SUB-ENTITIES
    ============================
    DownloadLinkData
     */


    data class DownloadLinkData(
        val Size: Long?,
        val Uri: String?
    ):Serializable

    /**
     * The pattern has no time fields, so parsed dates fall at midnight in the default time zone.
     */
    private const val backendDateFormatTemplate = "yyyy-MM-dd"


    /** Parses date string which came directly from the backend. */
    @SuppressLint("SimpleDateFormat")
    fun parseBackendDate(dateString: String?): Date? {
        if (dateString == null)
            return null

        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat(backendDateFormatTemplate)
        var date: Date? = null
        // The format is lenient and reads only a leading match, so "2021-13-01" rolls over to
        // 2022-01-01 and "2021-03-05T10:00" gives 2021-03-05.
        try {
            date = format.parse(dateString)
        } catch (e: Exception) {
        }
        // A string that fails to parse returns null, the same result as a null input.
        return date

    }


}
