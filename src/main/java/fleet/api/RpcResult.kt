package fleet.api

/**
 * The outcome of a remote call: a value, or an error that is data rather than a thrown exception.
 */
sealed class RpcResult<out T, out E> {
  data class Success<out T>(val value: T) : RpcResult<T, Nothing>()

  data class Failure<out E>(val error: E) : RpcResult<Nothing, E>()

  companion object {
    fun <T> success(value: T): RpcResult<T, Nothing> = Success(value)

    fun <E> failure(error: E): RpcResult<Nothing, E> = Failure(error)
  }
}

inline fun <T, R, E> RpcResult<T, E>.map(transform: (T) -> R): RpcResult<R, E> = when (this) {
  is RpcResult.Success -> RpcResult.success(transform(value))
  is RpcResult.Failure -> this
}

fun <T, E> RpcResult<T, E>.getOrNull(): T? = (this as? RpcResult.Success)?.value

fun <T, E> RpcResult<T, E>.errorOrNull(): E? = (this as? RpcResult.Failure)?.error

/**
 * Public because the public inline io {} calls it.
 */
fun <T> T.toRpcResult(): RpcResult<T, Nothing> = RpcResult.success(this)
