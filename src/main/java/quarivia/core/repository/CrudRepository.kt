package quarivia.core.repository

interface CrudRepository<T> {
    suspend fun insert(entity: T)
    suspend fun findAll(): List<T>
    /**
     * Returns the entities whose fields equal every value in where.
     */
    suspend fun findWhere(where: QueryParams): List<T>
    suspend fun update(entity: T)
    suspend fun loadNextId(): Int

    /**
     * Every field of [T] by name.
     */
    fun getFieldMap(): Map<String, (T) -> Any?>
}

/**
 * Field values that the entities looked for must have, by field name.
 */
data class QueryParams(val fields: Map<String, Any?>)
