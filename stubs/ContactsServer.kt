/*
 * Stand-in for the contacts server behind ApiClient (the real one can't be had here): a small in-memory
 * HTTP server on 127.0.0.1 that answers every /contactapi endpoint of ContactsApiService. It keeps users
 * with their passwords and each user's backups, hands out a token at each login that the app never sends
 * back, and answers errors with a JSON body of status and message. Point the app at it with the system
 * property contacts.api.url.
 */
package com.ak.contacts.stubs

import com.ak.contacts.api.BackupListResponse
import com.ak.contacts.api.BackupResponse
import com.ak.contacts.api.BasicResponse
import com.ak.contacts.api.DateTypeAdapter
import com.ak.contacts.model.AuthResponse
import com.ak.contacts.model.BackupInfo
import com.ak.contacts.model.ContactsBackup
import com.ak.contacts.model.User
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Date
import java.util.UUID

/**
 * Each request goes through handle, which decodes the query into a map (dropping pairs without
 * '='), reads the body, and passes answer a key of method and path such as "GET
 * /contactapi/backups". An HttpError becomes its status code with an error BasicResponse, and a
 * normal answer gets 200, both serialized by Gson with the app's DateTypeAdapter. One counter,
 * nextId, numbers both user ids and backup file names, so registering and then backing up gives
 * user1 and backup_user1_2.json.
 */
class ContactsServer {
    private class Account(val user: User, val password: String)

    private class HttpError(val code: Int, message: String) : Exception(message)

    private val gson = GsonBuilder().registerTypeAdapter(Date::class.java, DateTypeAdapter()).create()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    // The server answers on one thread, so plain collections do.
    private val accounts = mutableMapOf<String, Account>()
    private val backups = linkedMapOf<String, ContactsBackup>()
    private var nextId = 1

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): ContactsServer {
        server.createContext("/contactapi/", ::handle)
        server.start()
        return this
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.reader().readText()
        val (code, answer) = try {
            200 to answer("${exchange.requestMethod} ${exchange.requestURI.path}", query, body)
        } catch (e: HttpError) {
            e.code to BasicResponse("error", e.message.orEmpty())
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(endpoint: String, query: Map<String, String>, body: String): Any = when (endpoint) {
        "POST /contactapi/user/register" -> register(gson.fromJson(body, JsonObject::class.java))
        "POST /contactapi/user/login" -> login(gson.fromJson(body, JsonObject::class.java))
        "POST /contactapi/user/logout" -> BasicResponse("success", "已注销")
        "POST /contactapi/backup" -> backup(gson.fromJson(body, ContactsBackup::class.java))
        "GET /contactapi/backups" -> {
            val infos = backups.filter { (_, backup) -> query["userId"].let { it == null || it == backup.userId } }
                .map { (fileName, backup) ->
                    BackupInfo(fileName, backup.userId, backup.backupTime, backup.backupName, backup.description, backup.contacts.size)
                }
            BackupListResponse("success", infos.size, infos)
        }
        "GET /contactapi/restore" -> backups[query["file"]] ?: throw HttpError(404, "备份不存在")
        "DELETE /contactapi/backup/delete" -> {
            val fileName = query["file"].orEmpty()
            val backup = backups[fileName] ?: throw HttpError(404, "备份不存在")
            if (backup.userId != query["userId"]) throw HttpError(403, "无权删除此备份")
            backups.remove(fileName)
            BackupResponse("success", "删除成功", fileName)
        }
        else -> throw HttpError(404, "接口不存在")
    }

    private fun register(request: JsonObject): AuthResponse {
        val field = { name: String -> request.get(name)?.takeUnless { it.isJsonNull }?.asString.orEmpty() }
        if (field("username").isBlank() || field("password").isBlank() || field("email").isBlank()) {
            throw HttpError(400, "用户名、密码和邮箱不能为空")
        }
        if (field("username") in accounts) throw HttpError(409, "用户名已存在")
        val user = User("user${nextId++}", field("username"), field("email"), field("phoneNumber").ifBlank { null })
        accounts[user.username] = Account(user, field("password"))
        return AuthResponse("success", "注册成功", UUID.randomUUID().toString(), user)
    }

    private fun login(request: JsonObject): AuthResponse {
        val account = accounts[request.get("username")?.asString]
        if (account == null || account.password != request.get("password")?.asString) {
            throw HttpError(401, "用户名或密码错误")
        }
        return AuthResponse("success", "登录成功", UUID.randomUUID().toString(), account.user)
    }

    private fun backup(backup: ContactsBackup): BackupResponse {
        if (accounts.values.none { it.user.userId == backup.userId }) throw HttpError(401, "用户不存在")
        val fileName = "backup_${backup.userId}_${nextId++}.json"
        backups[fileName] = backup
        return BackupResponse("success", "备份成功", fileName)
    }
}
