package com.bratatro.citygroup.utilitie.utils

object ClassUtil {
    /**
     * Reads the field fieldName of obj by reflection, private or not, looking in obj's class and
     * then its superclasses. Returns null when no class declares it.
     */
    fun getPrivateParameter(obj: Any?, fieldName: String): Any? {
        var clazz: Class<*>? = obj?.javaClass
        while (clazz != null) {
            try {
                val field = clazz.getDeclaredField(fieldName)
                field.isAccessible = true
                return field.get(obj)
            } catch (e: NoSuchFieldException) {
                clazz = clazz.superclass
            }
        }
        return null
    }
}
