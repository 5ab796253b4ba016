package fleet.api.topology

import kotlin.reflect.KClass
import kotlinx.serialization.Serializable

/**
 * The fully qualified name of a remote API; a String underneath, so it can key a JSON map.
 */
@Serializable
@JvmInline
value class ApiFqn(val fqn: String) {
  companion object {
    fun of(kclass: KClass<*>): ApiFqn = ApiFqn(kclass.qualifiedName!!)
  }
}
