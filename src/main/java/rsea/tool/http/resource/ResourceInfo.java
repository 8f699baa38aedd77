/*
 * Runtime class annotation that request() reads to choose the HTTP method; GET applies when it is
 * absent.
 */
package rsea.tool.http.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 리소스의 요청 방식 (GET, POST)
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResourceInfo {
    String method() default "GET";
}
