/*
 * Loads each wallet cache listed by PublicWalletRecovery.names into the node through the supplied
 * rpc callback, one wallet at a time, and checks that the result is a descriptor wallet without
 * private keys. Some load failures are repaired: the wallet directory is quarantined and an empty
 * wallet with the same name is created. The stopped callback is checked before each wallet. Every
 * wallet that gets processed ends up in either loaded or issues. The repaired list also names each
 * wallet that was recreated along the way, so a wallet can appear in both repaired and loaded.
 */
package org.obvilix.wallet

import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object PublicWalletBootstrap {
    data class Result(
        val loaded: List<String>,
        val repaired: List<String>,
        val issues: Map<String, String>,
    )

    fun load(
        data: File,
        rpc: (String, JSONArray, String) -> Any?,
        stopped: () -> Boolean,
    ): Result {
        val loaded = mutableListOf<String>()
        val repaired = mutableListOf<String>()
        /**
         * A linked map keeps issues in the same sorted order in which names are visited.
         */
        val issues = linkedMapOf<String, String>()
        for (name in PublicWalletRecovery.names(data)) {
            if (stopped()) break
            try {
                try {
                    rpc("loadwallet", JSONArray().put(name), "")
                } catch (error: NodeRpcException) {
                    // This lookup runs only after loadwallet fails. The cast expects an array; any
                    // other reply throws, and the outer catch records it as an issue.
                    val listed = rpc("listwallets", JSONArray(), "") as JSONArray
                    val alreadyLoaded = (0 until listed.length()).any { listed.getString(it) == name }
                    if (alreadyLoaded) {
                        // Already loaded; getwalletinfo below still validates the wallet.
                    } else {
                        // The corrupt case needs both the error code and the message text. Code
                        // -18 by itself gets the same quarantine and recreate treatment.
                        val walletCorrupt = error.code == -4 &&
                            error.message?.contains("Wallet corrupted") == true
                        val lockOnly = error.code == -18
                        if (!walletCorrupt) {
                            // Any other load error skips quarantine, so the wallet directory stays
                            // in place and the outer catch records an issue.
                            if (!lockOnly) throw error
                            PublicWalletRecovery.quarantine(
                                data,
                                name,
                                error.message ?: "Wallet load failed",
                            )
                            rpc(
                                "createwallet",
                                JSONArray().put(name).put(true).put(true).put("").put(false).put(true),
                                "",
                            )
                            repaired += name
                        } else {
                            PublicWalletRecovery.quarantine(data, name, error.message ?: "Wallet load failed")
                            // Recreate a blank descriptor wallet without private keys in place of the moved one.
                            rpc(
                                "createwallet",
                                JSONArray().put(name).put(true).put(true).put("").put(false).put(true),
                                "",
                            )
                            repaired += name
                        }
                    }
                }
                // The third rpc argument targets this wallet. This check runs for wallets that
                // were already loaded, newly loaded or recreated.
                val info = rpc("getwalletinfo", JSONArray(), name) as JSONObject
                // Only descriptor wallets without private keys are accepted; others are unloaded.
                check(!info.getBoolean("private_keys_enabled") && info.getBoolean("descriptors")) {
                    // If the check fails, the wallet is unloaded and an IllegalStateException is
                    // thrown. The outer catch then stores its own generic reason, not this
                    // message.
                    rpc("unloadwallet", JSONArray().put(name), "")
                    "지원되지 않는 지갑 형식입니다. 원본 데이터는 보존됩니다."
                }
                // A repair record is marked ready only after validation has passed.
                PublicWalletRecovery.complete(data, name)
                loaded += name
            } catch (error: Exception) {
                // Any failure of this call is swallowed so it cannot replace the error being
                // handled.
                runCatching { rpc("getblockchaininfo", JSONArray().put(true), "") }
                // A prune-related load error gets the resync advice. Every other failure,
                // including the format check above, gets the generic cache message.
                val reason = if (error is NodeRpcException &&
                    error.message?.contains("Prune: last wallet synchronisation") == true
                ) {
                    "지갑 검색에 필요한 과거 블록이 삭제됐습니다. 원본 지갑은 유지했습니다. 노드를 중지한 뒤 체인 다시 동기화를 실행하세요."
                } else {
                    "이 지갑의 공개키 캐시를 준비하지 못했습니다. 노드 진단 로그와 저장 공간을 확인한 뒤 노드를 다시 시작하세요. 서버 모드에서도 지갑을 사용할 수 있습니다."
                }
                issues[name] = reason
                Log.w("PublicWalletBootstrap", "Public wallet cache preparation failed: $name", error)
            }
        }
        return Result(loaded, repaired, issues)
    }
}
