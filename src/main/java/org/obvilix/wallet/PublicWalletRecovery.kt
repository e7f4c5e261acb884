/*
 * Moves broken wallet directories into a quarantine area, one directory per generation. Each
 * wallet has a JSON repair record that moves through the states moving, quarantined and ready. The
 * record is written before and after each move, so an interrupted quarantine resumes with the same
 * generation instead of starting a new archive.
 */
package org.obvilix.wallet

import java.io.File
import java.util.UUID
import org.json.JSONObject

internal object PublicWalletRecovery {
    /**
     * Wallet names must be "rst_" followed by 64 lowercase hex characters. record enforces this
     * before building any path.
     */
    private val namePattern = Regex("rst_[a-f0-9]{64}")

    private fun record(data: File, name: String): File {
        require(namePattern.matches(name))
        return File(data, "wallet-repairs/$name.json")
    }

    private fun write(file: File, value: JSONObject) = RecoveryMetadata.write(file, value)

    /**
     * A record missing a field, or with an unknown state or a non-canonical UUID, is preserved by
     * readOptional and treated as absent.
     */
    private fun plan(file: File): JSONObject? = RecoveryMetadata.readOptional(file) { value ->
        require(value.getString("state") in setOf("moving", "quarantined", "ready"))
        val generation = value.getString("generation")
        // The round trip rejects UUIDs that parse but are not in lowercase canonical form.
        require(UUID.fromString(generation).toString() == generation)
        value.getBoolean("hadSource")
    }

    fun names(data: File): List<String> {
        val names = File(data, "wallets").listFiles()?.filter { it.isDirectory && namePattern.matches(it.name) }
            ?.map { it.name }?.toMutableSet() ?: mutableSetOf()
        // Repair records are included as well, so a wallet whose directory was already moved is
        // still revisited. For example, "rst_<hex>.json.bak" becomes "rst_<hex>" once ".bak" and
        // then ".json" are stripped.
        File(data, "wallet-repairs").listFiles()?.forEach { file ->
            val wallet = file.name.removeSuffix(".bak").removeSuffix(".json")
            if ((file.name.endsWith(".json") || file.name.endsWith(".json.bak")) &&
                namePattern.matches(wallet)
            ) {
                names += wallet
            }
        }
        return names.sorted()
    }

    fun quarantine(
        data: File,
        name: String,
        reason: String,
        afterMove: () -> Unit = {},
    ): File {
        val source = File(data, "wallets/$name")
        val metadata = record(data, name)
        val previous = plan(metadata)
        // An interrupted move reuses its plan. A ready record, or a quarantined one whose source
        // exists again, starts a fresh generation.
        val plan = if (
            previous?.getString("state") == "moving" ||
            (previous?.getString("state") == "quarantined" && !source.exists())
        ) {
            previous!!
        } else {
            JSONObject().put("generation", UUID.randomUUID().toString())
                .put("hadSource", source.exists())
                .put("reason", reason.take(1000))
                .put("state", "moving")
        }
        val generation = plan.getString("generation")
        require(UUID.fromString(generation).toString() == generation)
        // The plan is saved before the move, so a crash can be resumed.
        write(metadata, plan)
        NodeDataRecovery.invalidateWallet(data, name)
        val archive = File(data, "wallet-quarantine/$generation/$name")
        check(archive.parentFile!!.mkdirs() || archive.parentFile!!.isDirectory)
        if (source.exists()) {
            // Never overwrite an existing archive.
            check(!archive.exists() && source.renameTo(archive)) { "공개키 지갑 캐시를 보관하지 못했습니다." }
            afterMove()
        } else {
            // If the source is already gone but the plan says it existed, the archive must hold
            // it.
            check(!plan.getBoolean("hadSource") || archive.exists()) { "공개키 지갑 캐시 복구 기록을 확인할 수 없습니다." }
        }
        plan.put("state", "quarantined")
        write(metadata, plan)
        return archive
    }

    fun complete(data: File, name: String) {
        val metadata = record(data, name)
        if (RecoveryMetadata.exists(metadata)) {
            // A record that exists but is invalid is replaced with a new ready plan.
            val plan = plan(metadata) ?: JSONObject()
                .put("generation", UUID.randomUUID().toString())
                .put("hadSource", true)
            plan.put("state", "ready")
            write(metadata, plan)
        }
    }
}
