/*
 * Customizes the application's Jackson ObjectMapper so that incoming scalars are checked, trimmed,
 * parsed and null-defaulted by field annotations, and outgoing nulls and Long ids are rewritten.
 * customize registers anonymous serializers and deserializers that delegate to the private
 * helpers. serializeLong handles Longs, parseValue and parseNullValue handle numbers and dates,
 * and mustScalarValue is the first guard on incoming values. The converter bean installs a
 * null-value serializer on the injected mapper that writes empty strings, arrays, objects or
 * ConstantFormatter labels instead of null. The annotation-driven decisions match the JSON
 * property name to a Java field through findField, searching up the class hierarchy.
 */
package com.zalriza.boot.configure;

import cn.hutool.core.date.DateUtil;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.google.common.collect.ImmutableMap;
import com.zalriza.boot.constant.CommonConstants;
import com.zalriza.boot.constant.ErrorEnum;
import com.zalriza.boot.json.ClearNull;
import com.zalriza.boot.json.ConstantFormatter;
import com.zalriza.boot.json.EmptyToNull;
import com.zalriza.boot.util.ClassUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;

/**
 * Jackson配置类
 *
 * 统一处理Long类型传输，日期和时间类型格式化
 *
 * @see StdSerializer
 * @see StdScalarDeserializer
 */
@Component
public class JacksonBuilderCustomizer implements Jackson2ObjectMapperBuilderCustomizer {

	private static final Logger log = LoggerFactory.getLogger(JacksonBuilderCustomizer.class);
	/**
	 * 日期读写所用时区
	 */
	private static final ZoneId TIME_ZONE = ZoneId.of("Asia/Shanghai");
	/**
	 * 排除属性为null返回空集合字段
	 */
	private static final List<String> EXCLUDE_NULL_FIELD_LIST;

	static {
		// 排序字段和审计字段
		EXCLUDE_NULL_FIELD_LIST = Arrays.asList("sort", "createBy", "createByName", "createTime",
				"updateBy", "updateByName", "updateTime", "deleteBy", "deleteStamp");
	}

    @Override
    public void customize(Jackson2ObjectMapperBuilder jacksonObjectMapperBuilder) {
        // failOnEmptyBeans(false) writes objects with no properties as {}, and
        // failOnUnknownProperties(false) drops JSON keys that have no matching property. ALWAYS
        // inclusion keeps null properties in the output, so they reach the null-value serializer
        // installed in mappingJackson2HttpMessageConverter instead of being omitted.
        jacksonObjectMapperBuilder.failOnEmptyBeans(false)
                .failOnUnknownProperties(false)
                .simpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .timeZone(TimeZone.getTimeZone(TIME_ZONE))
                .serializationInclusion(JsonInclude.Include.ALWAYS) // 补充null值
                .serializerByType(Long.TYPE, new StdSerializer<Long>(Long.TYPE) {
                    @Override
                    public void serialize(Long value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                        // Primitive long properties go through the same naming rule as boxed Long
                        // ones, which are registered just below.
                        serializeLong(value, gen);
                    }
                })
                .serializerByType(Long.class, new StdSerializer<Long>(Long.class) {
                    @Override
                    public void serialize(Long value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                        serializeLong(value, gen);
                    }
                })

                .deserializerByType(String.class, new StdScalarDeserializer<String>(String.class) {
                    @Override
                    @SneakyThrows
                    public String deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
                        // An object or array where a String is expected fails here. A JSON number
                        // is accepted as its literal text, so 12 binds as "12". Text is trimmed,
                        // so "  ab " becomes "ab".
                        mustScalarValue(jsonParser, String.class);
                        String value = StringUtils.trim(jsonParser.getText());
                        // 设置@EmptyToNull注解值为null, 否则返回空串
                        String fieldName = jsonParser.getParsingContext().getCurrentName();
                        // Root values and array elements have no field name, and map entries no
                        // current value; these skip the annotation lookup.
                        if (StringUtils.isNotBlank(fieldName) && jsonParser.getCurrentValue() != null) {
                            // A property with no field of its JSON name (renamed, or set through a
                            // setter only) has no @EmptyToNull.
                            try {
                                Field field = findField(jsonParser.getCurrentValue().getClass(), fieldName);
                                EmptyToNull emptyToNull = field.getAnnotation(EmptyToNull.class);
                                // Only @EmptyToNull fields turn blank text into null; after
                                // trimming, both "" and "   " qualify. Fields without the
                                // annotation keep the empty string.
                                if (emptyToNull != null && StringUtils.isBlank(value)) {
                                    return null;
                                }
                            } catch (NoSuchFieldException e) {
                                return value;
                            }
                        }
                        return value;
                    }
                })
                .deserializerByType(Byte.class, new StdScalarDeserializer<Byte>(Byte.class) {
                    @Override
                    public Byte deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
                        // The Byte, Integer, Long, BigDecimal and Date deserializers all hand text
                        // parsing to parseValue and JSON null to parseNullValue, differing only in
                        // the class they pass.
                        return (Byte) parseValue(jsonParser, Byte.class);
                    }

                    /**
                     * 处理null值情况
                     */
                    @Override
                    @SneakyThrows
                    public Byte getNullValue(DeserializationContext ctxt) throws JsonMappingException {
                        // Jackson calls getNullValue for a JSON null token. @SneakyThrows lets the
                        // NoSuchFieldException declared by parseNullValue propagate without being
                        // declared here.
                        return (Byte) parseNullValue(ctxt, Byte.class);
                    }
                })
                .deserializerByType(Integer.class, new StdScalarDeserializer<Integer>(Integer.class) {
                    @Override
                    public Integer deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
                        return (Integer) parseValue(jsonParser, Integer.class);
                    }

                    @Override
                    @SneakyThrows
                    public Integer getNullValue(DeserializationContext ctxt) throws JsonMappingException {
                        return (Integer) parseNullValue(ctxt, Integer.class);
                    }
                })
                .deserializerByType(Long.class, new StdScalarDeserializer<Long>(Long.class) {
                    @Override
                    public Long deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
                        return (Long) parseValue(jsonParser, Long.class);
                    }

                    @Override
                    @SneakyThrows
                    public Long getNullValue(DeserializationContext ctxt) throws JsonMappingException {
                        return (Long) parseNullValue(ctxt, Long.class);
                    }
                })
                .deserializerByType(BigDecimal.class, new StdScalarDeserializer<BigDecimal>(BigDecimal.class) {
                    @Override
                    public BigDecimal deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
                        return (BigDecimal) parseValue(jsonParser, BigDecimal.class);
                    }

                    @Override
                    @SneakyThrows
                    public BigDecimal getNullValue(DeserializationContext ctxt) throws JsonMappingException {
                        return (BigDecimal) parseNullValue(ctxt, BigDecimal.class);
                    }
                })

                .deserializerByType(Date.class, new StdScalarDeserializer<Date>(Date.class) {
                    @Override
                    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
                        return (Date) parseValue(jsonParser, Date.class);
                    }

                    @Override
                    @SneakyThrows
                    public Date getNullValue(DeserializationContext ctxt) throws JsonMappingException {
                        return (Date) parseNullValue(ctxt, Date.class);
                    }
                })
				// 允许表单字符串值参数携带控制字符
				.featuresToEnable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, JsonParser.Feature.ALLOW_SINGLE_QUOTES);
	}

    /**
     * Spring HttpMessageConvert default instance
     *
     * @return MappingJackson2HttpMessageConverter
     */
    @Bean
    public MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter(ObjectMapper objectMapper) {
        // This is set on the injected mapper's serializer provider, so it governs how null is
        // written by this ObjectMapper instance everywhere, not only by the converter built below.
        objectMapper.getSerializerProvider().setNullValueSerializer(new JsonSerializer<Object>() {
            @Override
            public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                // A blank name means the null is a root value or an array element. Those nulls
                // skip every rule below and are written as null.
                String fieldName = gen.getOutputContext().getCurrentName();
				// 如果是排序字段和审计字段就直接返回NULL
				if (StringUtils.isNotBlank(fieldName) && !EXCLUDE_NULL_FIELD_LIST.contains(fieldName)) {
                    try {
                        // Inherited fields are found too; a property with no field lands in the catch
                        // below, is logged, and is written as null.
                        Field field = findField(gen.getCurrentValue().getClass(), fieldName);
                        ConstantFormatter constantFormatter =
                                field.getAnnotation(ConstantFormatter.class);
                        // formatter() names a class whose static VALUES field holds an
                        // ImmutableMap from constant to label. field() names a sibling field on
                        // the same object whose value is the key. Example: with field "status" and
                        // status holding 1, the null property is written as the label VALUES maps
                        // 1 to.
                        if (constantFormatter != null) {
                            @SuppressWarnings("unchecked")
                            ImmutableMap<Object, String> formatterMap = (ImmutableMap<Object, String>) ClassUtil
                                    .getFieldValue(ClassUtil.getAccessibleField(constantFormatter.formatter(),
                                            "VALUES"), null);
                            Object formatterKey = ClassUtil
                                    .getFieldValue(ClassUtil.getAccessibleField(gen.getCurrentValue()
                                            .getClass(), constantFormatter.field()), gen.getCurrentValue());
                            // A missing key or a blank label falls through to the type rules below
                            // rather than writing an empty label.
                            String formatterValue = formatterMap.getOrDefault(formatterKey, "");
                            if (StringUtils.isNotBlank(formatterValue)) {
                                gen.writeString(formatterValue);
                                return;
                            }
                        }
						// These checks compare the declared type exactly. A field declared as
						// ArrayList, Set or HashMap matches none of them and is written as null.
						if (Objects.equals(field.getType(), String.class)) {
							// 序列化字符串null值为空串
							gen.writeString("");
							return;
						}
						if (Objects.equals(field.getType(), List.class)) {
							// 序列化集合null值为空集合
							gen.writeStartArray();
							gen.writeEndArray();
							return;
						}
						if (Objects.equals(field.getType(), Map.class)) {
							// 序列化集合null值为空Map
							gen.writeStartObject();
							gen.writeEndObject();
							return;
						}
					} catch (NoSuchFieldException e) {
						log.error(e.getMessage(), e);
					}
				}
				// This is reached for blank or excluded names, unresolved fields, and declared
				// types other than String, List and Map, for example a null Integer.
				gen.writeNull();
            }
        });
        MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter =
                new MappingJackson2HttpMessageConverter();
        // The converter wraps the same mapper instance, so its output includes the null handling
        // set above.
        mappingJackson2HttpMessageConverter.setObjectMapper(objectMapper);
        return mappingJackson2HttpMessageConverter;
    }

    /**
     * 解析值
     */
    private Object parseValue(JsonParser jsonParser, Class clazz) throws IOException {
        // Objects and arrays are rejected before any text is read. For number tokens getText
        // returns their literal text, so 12 and "12" parse to the same value.
        mustScalarValue(jsonParser, clazz);
        try {
            String value = jsonParser.getText();
            // Blank or whitespace-only text skips every branch and yields null, so "" for an
            // Integer becomes null. A class not listed here also yields null.
            if (StringUtils.isNotBlank(value)) {
                // Text is parsed without trimming, so " 12 " throws. Out-of-range text such as
                // "300" for Byte, or "1.5" for Integer, throws NumberFormatException into the
                // catch below.
                if (clazz.equals(Byte.class)) {
                    return Byte.parseByte(value);
                }
                if (clazz.equals(Integer.class)) {
                    return Integer.parseInt(value);
                }
                if (clazz.equals(Long.class)) {
                    return Long.parseLong(value);
                }
                if (clazz.equals(BigDecimal.class)) {
                    return new BigDecimal(value);
                }
                if (clazz.equals(Date.class)) {
                    // Read as a wall-clock time in TIME_ZONE, the zone dates are written in.
                    return Date.from(DateUtil.parse(value).toLocalDateTime().atZone(TIME_ZONE).toInstant());
                }
            }
        } catch (Exception exception) {
			// The failure is logged as the bind-error message followed by (ClassName.fieldName),
			// or just the field name when there is no current object. It is then rethrown
			// unchanged, so the caller still sees the original exception.
			Object currentValue = jsonParser.getCurrentValue();
            String className = currentValue != null ? currentValue.getClass().getName() + '.' : "";
            String fieldName = jsonParser.getParsingContext().getCurrentName();
			log.error(ErrorEnum.ARGUMENT_BIND_ERROR.getErrMsg() + "(" + className + fieldName + ")", exception);
            throw exception;
        }
        return null;
    }

	/**
	 * 转换null值
	 * <p>
	 * 带校验注解或无@ClearNull注解的字段为null, 否则为对应类型的空值常量
	 */
	private Object parseNullValue(DeserializationContext ctxt, Class clazz)
			throws NoSuchFieldException, JsonMappingException {
		// The property name comes from the parser that produced the null, and the decision below
		// is made per field of the object being filled.
		String fieldName = ctxt.getParser().getParsingContext().getCurrentName();
		// Array elements and root values have no field name, and map entries no current value;
		// these stay null.
		if (StringUtils.isBlank(fieldName) || ctxt.getParser().getCurrentValue() == null) {
			return null;
		}
		Field field;
		try {
			field = findField(ctxt.getParser().getCurrentValue().getClass(), fieldName);
		} catch (NoSuchFieldException e) {
			// A property with no field of its JSON name carries none of the annotations below.
			return null;
		}
		// Any of @Min, @Max or @Range keeps the value null even when @ClearNull is present,
		// because these checks come first.
		Min min = field.getAnnotation(Min.class);
		if (min != null) {
			return null;
		}
		Max max = field.getAnnotation(Max.class);
		if (max != null) {
			return null;
		}
		Range range = field.getAnnotation(Range.class);
		if (range != null) {
			return null;
		}
		// Without @ClearNull the value stays null. With it, the target class picks the matching
		// empty-value constant from CommonConstants.
		ClearNull clearNull = field.getAnnotation(ClearNull.class);
		if (clearNull == null) {
			return null;
		}
		if (clazz.equals(Byte.class)) {
			return CommonConstants.NULL_BYTE;
		}
		if (clazz.equals(Short.class)) {
			return CommonConstants.NULL_SHORT;
		}
		if (clazz.equals(Integer.class)) {
			return CommonConstants.NULL_INTEGER;
		}
		if (clazz.equals(Long.class)) {
			return CommonConstants.NULL_LONG;
		}
		if (clazz.equals(BigDecimal.class)) {
			return CommonConstants.NULL_DECIMAL;
		}
		if (clazz.equals(Date.class)) {
			return CommonConstants.NULL_DATE;
		}
		// A class with no constant here, such as String, falls back to null.
		return null;
	}

    /**
     * Long型返回根据规则返回字符串类型
     */
    private void serializeLong(Long value, JsonGenerator gen) throws IOException {
        String fieldName = gen.getOutputContext().getCurrentName();
        // Blank names (root values and array elements), "id" and names ending in "Id" are written
        // as JSON strings: orderId 123 becomes "123", while count 123 stays a number. The match is
        // case-sensitive, so a property named userid stays numeric.
        if (StringUtils.isBlank(fieldName) || Objects.equals("id", fieldName) || fieldName.endsWith("Id")) {
            gen.writeString(value.toString());
        } else {
            gen.writeNumber(value);
        }
    }

    /**
     * 解析自定义类时判断值为标量值, 否则抛出{@link MismatchedInputException}异常
     *
     * @param jsonParser jsonParser
     */
    private void mustScalarValue(JsonParser jsonParser, Class clazz) throws IOException {
        JsonToken jsonToken = jsonParser.currentToken();
        // A null current token passes. Structural tokens such as START_OBJECT or START_ARRAY fail,
        // for example {} sent for an Integer.
        if (jsonToken != null && !jsonToken.isScalarValue()) {
            Object currentValue = jsonParser.getCurrentValue();
            String className = currentValue != null ? currentValue.getClass().getName() : "";
            // The JSON Pointer path, such as /items/0/age, locates the offending value in the
            // message.
            String path = jsonParser.getParsingContext().pathAsPointer().toString();
            String errorMsg = String.format("字段%s%s类型不匹配", className, path);
			log.error("{}, 原因: {}", ErrorEnum.ARGUMENT_BIND_ERROR.getErrMsg(), errorMsg);
            // Skipping children moves the parser to the end of the rejected object or array before
            // the exception is thrown.
            jsonParser.skipChildren();
            throw MismatchedInputException.from(jsonParser, SimpleType.constructUnsafe(clazz), errorMsg);
		}
	}

	private Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
		// The search walks up the superclass chain, so fields declared in a base class are found;
		// getDeclaredField also sees private fields. The nearest declaration wins when a name
		// repeats. The exception is thrown only after the chain ends at null.
		while (clazz != null) {
			try {
				return clazz.getDeclaredField(fieldName);
			} catch (NoSuchFieldException ex) {
				clazz = clazz.getSuperclass();
			}
		}
		throw new NoSuchFieldException(fieldName);
	}

}
