/*
 * Reified factories for ApiKey: the no-argument one fixes the metadata type to Unit, and the other
 * takes the metadata serializer explicitly.
 */
@file:JvmName("ApiKeyKt")

package fleet.api.topology

import fleet.rpc.RemoteApi

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

inline fun <reified A: RemoteApi<Unit>> ApiKey(): ApiKey<A> = ApiKey.build(A::class, Unit.serializer())

inline fun <reified A: RemoteApi<M>, M> ApiKey(kserializer: KSerializer<M>): ApiKey<A> = ApiKey.build(A::class, kserializer)
