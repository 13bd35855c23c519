// Stand-in for MapLibre Native Android's style expressions (org.maplibre.android.style.expressions):
// an expression is kept as its operator and arguments and prints as style-spec JSON.
package org.maplibre.android.style.expressions

import org.json.JSONArray
import org.json.JSONObject

open class Expression(val operator: String, vararg arguments: Any?) {
    val arguments: List<Any?> = arguments.toList()

    /** The expression as a style-spec array, nested expressions included. */
    open fun toArray(): Array<Any?> = arrayOf(operator, *arguments.map(::unwrap).toTypedArray())

    override fun toString(): String = toJson(toArray()).toString()

    override fun equals(other: Any?) = other is Expression && other.toString() == toString()
    override fun hashCode() = toString().hashCode()

    /** A literal value: prints as the value itself. */
    class ExpressionLiteral(val literal: Any?) : Expression("literal", literal) {
        override fun toArray(): Array<Any?> = arrayOf("literal", literal)
        override fun toString(): String = if (literal is String) JSONObject.quote(literal) else literal.toString()
    }

    companion object {
        private fun unwrap(a: Any?): Any? = when (a) {
            is ExpressionLiteral -> a.literal
            is Expression -> a.toArray()
            else -> a
        }

        private fun toJson(a: Any?): Any? = when (a) {
            is Array<*> -> JSONArray().also { arr -> a.forEach { arr.put(toJson(it)) } }
            null -> JSONObject.NULL
            else -> a
        }

        @JvmStatic fun literal(value: String): Expression = ExpressionLiteral(value)
        @JvmStatic fun literal(value: Number): Expression = ExpressionLiteral(value)
        @JvmStatic fun literal(value: Boolean): Expression = ExpressionLiteral(value)
        @JvmStatic fun get(key: String): Expression = Expression("get", key)
        @JvmStatic fun has(key: String): Expression = Expression("has", key)
        @JvmStatic fun toColor(input: Expression): Expression = Expression("to-color", input)
        @JvmStatic fun eq(a: Expression, b: Expression): Expression = Expression("==", a, b)
        @JvmStatic fun neq(a: Expression, b: Expression): Expression = Expression("!=", a, b)
        @JvmStatic fun any(vararg input: Expression): Expression = Expression("any", *input)
        @JvmStatic fun all(vararg input: Expression): Expression = Expression("all", *input)
        @JvmStatic fun coalesce(vararg input: Expression): Expression = Expression("coalesce", *input)
        @JvmStatic fun geometryType(): Expression = Expression("geometry-type")
    }
}
