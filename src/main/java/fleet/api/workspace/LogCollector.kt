/*
 * Declares a remote API that streams RemoteLog entries. Each entry's LogFile handle is passed back
 * to fetchLogFile, which streams that file's contents as Blob chunks.
 */
package fleet.api.workspace

import fleet.api.FileAddress
import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi
import fleet.rpc.core.Blob
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

interface LogCollector : RemoteApi<Unit> {
    @Serializable
    data class RemoteLog(
        val relativePath: String,
        val ctime: Long?,
        val atime: Long?,
        val mtime: Long?,
        val logFile: LogFile
    )

    @Serializable
    data class LogFile(val path: String)

    suspend fun collectLogs(): Flow<RemoteLog>
    suspend fun fetchLogFile(logFile: LogFile): Flow<Blob>
    suspend fun workspaceLogsLocation(): FileAddress
    /**
     * Unlike workspaceLogsLocation, this may return null, so callers must handle that case.
     */
    suspend fun workspaceBackendLogsLocation(): FileAddress?

    companion object : ApiKey<LogCollector> by ApiKey.build(LogCollector::class, Unit.serializer())
}
