/*
 * Builds the address of every server endpoint the app calls, as compile-time string constants.
 * Each one joins the build's API_URL, the "/api" prefix and one path segment. Because all of them
 * derive from serverUrl, changing API_URL in the build configuration moves every endpoint
 * together.
 */
package com.welderix.appifix.api

import com.welderix.appifix.BuildConfig

/**
 * Read from BuildConfig, so the value is fixed when the app is built; pointing at another server
 * needs a rebuild, not a runtime setting.
 */
const val serverUrl = BuildConfig.API_URL
/**
 * Every endpoint below adds one segment to this. For example, apiGetUser is serverUrl followed by
 * "/api/getUsr".
 */
const val baseUrl = "$serverUrl/api"

const val apiUserLogin = "$baseUrl/addUsrApp"
const val apiGetUserByToken = "$baseUrl/UsrAppExist"
const val apiSendToken = "$baseUrl/addToken"
const val apiGetUser = "$baseUrl/getUsr"
const val apiUserAddRequest = "$baseUrl/addSolicitud"
const val apiUserGetRequests = "$baseUrl/lstSolicitudes"

const val apiAcquireRequest = "$baseUrl/addSolicitudUsr"
const val apiGetProviderRequests = "$baseUrl/lstSolicitudesPro"
const val apiGetHiredRequests = "$baseUrl/lstSolicitudesActive"
const val apiEndRequest = "$baseUrl/endSolicitud"
const val apiAddFeedPro = "$baseUrl/addFeedPro"

const val apiLoginPro = "$baseUrl/loginUsrPro"
const val apiRegisterPro = "$baseUrl/addUsrPro"

const val apiEditUser = "$baseUrl/editUsrApp"
const val apiGetUserPro = "$baseUrl/getUsrPro"
const val apiEditUserPro = "$baseUrl/editUsrPro"
const val apiRecoverPassPro = "$baseUrl/recoverPassUsrPro"
const val apiGetPackages = "$baseUrl/lstPaquetes"
const val apiAddCoupon = "$baseUrl/addCupon"
const val apiBuyPackage = "$baseUrl/addCreditoPro"

const val apiRecoverPassUser = "$baseUrl/recoverPassUsrApp"
const val apiLogOutUser = "$baseUrl/logOutUsrApp"
const val apiLogOutPro = "$baseUrl/logOutUsrPro"
const val apiAddDevices = "$baseUrl/addDisPro"
const val apiHireProvider = "$baseUrl/addSolicitudPro"
const val apiGetNotificationsPro = "$baseUrl/lstNotiPro"
const val apiGetAvailableRequests = "$baseUrl/lstSolicitudesSinPro"
const val apiGetUserNotifications = "$baseUrl/lstNotiUsr"
const val apiGetProviderRates = "$baseUrl/getFeedUsr"
const val apiGetFeedbackGlobal = "$baseUrl/getFeedPro"
const val apiEditRequest = "$baseUrl/editSolicitud"
const val apiDeleteRequest = "$baseUrl/delSolicitud"

const val apiReadTutorialUser = "$baseUrl/readTutoUsrApp"
const val apiReadTutorialProvider = "$baseUrl/readTutoUsrPro"
