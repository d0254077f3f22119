/*
 * Runs the test application in the shared web context from StackTestBeans and checks, over real
 * HTTP through TestRestTemplate, how errors become a code/message/data reply, how Swagger groups
 * split by API version, which read and write rules the application's ObjectMapper applies, and how
 * the controller page helpers fill page numbers. Replies are fetched as strings and parsed with
 * the same injected mapper, so assertions can compare whole JSON text where the exact shape
 * matters. Log output is captured for the trace check.
 */
package com.zalriza.boot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.zalriza.boot.StackTestBeans.JsonDto;
import com.zalriza.boot.constant.CommonConstants;

import java.util.Date;
import java.util.Map;

import lombok.Data;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Error replies, Swagger groups, Jackson rules and the controller helpers, through HTTP on the test application.
 */
@StackTestBeans.WebContext
@ExtendWith(OutputCaptureExtension.class)
class WebTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Fetches a plain String first, so the assertions see the JSON as the server wrote it rather
     * than as a typed object.
     */
    private JsonNode get(String url) throws Exception {
        return objectMapper.readTree(rest.getForObject(url, String.class));
    }

    @Test
    void errorsReplyAsResponseResultWithStatusAndMessage(CapturedOutput output) throws Exception {
        // An unknown path yields the same wrapper, with code 404 and an empty data object.
        assertThat(get("/no-such-path").toString())
                .isEqualTo("{\"code\":404,\"message\":\"No message available\",\"data\":{}}");
        JsonNode failure = get("/test/fail");
        assertThat(failure.toString()).isEqualTo("{\"code\":500,\"message\":\"boom\",\"data\":{}}");
        // stack.error.trace=true: the trace reaches the log only
        assertThat(output.getOut()).contains("Status: 500, Error: {").contains("trace=com.zalriza.boot.exception.BaseException: boom");
    }

    @Test
    void swaggerGroupsFollowApiVersion() throws Exception {
        JsonNode resources = get("/swagger-resources");
        // Group names are listed newest first.
        assertThat(resources.findValuesAsText("name")).containsExactly("v2.0", "v1.0");

        JsonNode v1 = get("/v3/api-docs?group=v1.0");
        JsonNode v2 = get("/v3/api-docs?group=v2.0");
        // Each group lists only the paths under its own version prefix.
        assertThat(v1.get("paths").fieldNames()).toIterable().containsExactly("/api/v1.0/old");
        assertThat(v2.get("paths").fieldNames()).toIterable().containsExactly("/api/v2.0/new");
        // the tenant header, documented while the tenant interceptor is on
        assertThat(v2.at("/paths/~1api~1v2.0~1new/get/parameters").findValuesAsText("name")).contains("X-Tenant-Id");
        assertThat(v2.at("/components/securitySchemes").has("X-Tenant-Id")).isTrue();
    }

    @Test
    void jacksonRulesOfTheApplicationMapper() throws Exception {
        // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, so reading the quoted
        // text into a long shows it was not rounded through a double.
        JsonDto dto = objectMapper.readValue("{\"id\":\"9007199254740993\",\"name\":\"  a  \",\"remark\":\"  \","
                + "\"level\":null,\"min\":null,\"plain\":null,\"extra\":{\"k\":\"v\",\"n\":null},"
                + "\"time\":\"2024-01-02 03:04:05\"}", JsonDto.class);
        assertThat(dto.getId()).isEqualTo(9007199254740993L);
        // Strings are trimmed, and one that trims to nothing becomes null.
        assertThat(dto.getName()).isEqualTo("a");
        assertThat(dto.getRemark()).isNull();
        // A null level reads as NULL_INTEGER, while min and plain stay null, so the substitution
        // depends on the field.
        assertThat(dto.getLevel()).isEqualTo(CommonConstants.NULL_INTEGER);
        assertThat(dto.getMin()).isNull();
        assertThat(dto.getPlain()).isNull();
        // Null values inside a map are kept as entries.
        assertThat(dto.getExtra()).containsEntry("k", "v").containsEntry("n", null);
        assertThat(objectMapper.readValue("{\"a\":\"b\",\"c\":null}", Map.class)).containsEntry("a", "b");
        // a renamed property has no field of its JSON name
        Renamed renamed = objectMapper.readValue("{\"nick\":\" a \",\"score\":null}", Renamed.class);
        assertThat(renamed.getNickName()).isEqualTo("a");
        assertThat(renamed.getPoints()).isNull();
        // A type mismatch puts the JSON path of the property into the message.
        assertThatThrownBy(() -> objectMapper.readValue("{\"count\":[1]}", JsonDto.class))
                .isInstanceOf(MismatchedInputException.class).hasMessageContaining("/count类型不匹配");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        JsonNode echo = objectMapper.readTree(rest.postForObject("/test/echo", new HttpEntity<>(
                "{\"id\":1,\"ownerId\":2,\"count\":3,\"status\":1,\"time\":\"2024-01-02 03:04:05\"}", headers), String.class));
        // On writing, the ids go out as strings while count stays a number, null strings become
        // "", null lists [] and null maps {}, and statusName appears although it was not sent.
        assertThat(echo.toString()).isEqualTo("{\"id\":\"1\",\"ownerId\":\"2\",\"count\":3,\"name\":\"\",\"remark\":\"\","
                + "\"tags\":[],\"extra\":{},\"createByName\":null,\"status\":1,\"statusName\":\"启用\",\"level\":null,"
                + "\"min\":null,\"plain\":null,\"time\":\"2024-01-02 03:04:05\"}");
        // Epoch 0 written as 08:00 shows dates use the yyyy-MM-dd HH:mm:ss pattern in a zone eight
        // hours ahead of UTC.
        assertThat(objectMapper.writeValueAsString(new Date(0))).isEqualTo("\"1970-01-01 08:00:00\"");
        // inherited fields follow the same null rules
        assertThat(objectMapper.writeValueAsString(new JsonDto() { })).contains("\"name\":\"\",\"remark\":\"\",\"tags\":[],\"extra\":{}");
        JsonNode refused = objectMapper.readTree(rest.postForObject("/test/echo",
                new HttpEntity<>("{\"name\":{\"x\":1}}", headers), String.class));
        // Over HTTP, the same mismatch becomes a 400 reply whose message carries the path text.
        assertThat(refused.get("code").asInt()).isEqualTo(400);
        assertThat(refused.get("message").asText()).contains("/name类型不匹配");
    }

    /**
     * Properties with other names in JSON, used to check that trimming and null handling still
     * apply when read by the JSON name.
     */
    @Data
    static class Renamed {
        @JsonProperty("nick")
        private String nickName;
        @JsonProperty("score")
        private Integer points;
    }

    @Test
    void controllerHelpersBuildPagesAndResults() throws Exception {
        // pageNum 0 comes back as 1 when a page size is given; 25 items at 10 per page make 3
        // pages.
        assertThat(get("/test/page?pageNum=0&pageSize=10").toString()).isEqualTo("{\"code\":0,\"message\":\"操作成功\","
                + "\"data\":{\"pageNum\":1,\"pageSize\":10,\"totalPage\":3,\"totalCount\":25,\"dataList\":[\"a\",\"b\"]}}");
        // With page size 0, the page number stays 0.
        assertThat(get("/test/page?pageNum=0&pageSize=0").at("/data/pageNum").asInt()).isZero();
        // An empty result keeps the requested pageNum and pageSize and reports 0 pages with an
        // empty list.
        assertThat(get("/test/empty?pageNum=3&pageSize=5").get("data").toString())
                .isEqualTo("{\"pageNum\":3,\"pageSize\":5,\"totalPage\":0,\"totalCount\":0,\"dataList\":[]}");
    }
}
