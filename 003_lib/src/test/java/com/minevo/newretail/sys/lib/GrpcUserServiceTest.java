/*
 * Checks the generated descriptor of the user gRPC service by looking up its Java package option,
 * first service method and enum size. It also round-trips a request through DynamicMessage, which
 * needs only the descriptor and no generated message class.
 */
package com.minevo.newretail.sys.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;

import org.junit.jupiter.api.Test;

class GrpcUserServiceTest {

    @Test
    void descriptorBuildsAndParsesGetUserRequest() throws Exception {
        Descriptors.FileDescriptor file = GrpcUserService.getDescriptor();
        assertEquals("com.minevo.newretail.sys.lib", file.getOptions().getJavaPackage());
        assertEquals("GetById", file.findServiceByName("UserService").getMethods().get(0).getName());
        assertEquals(3, file.findEnumTypeByName("EnumAllowingAlias").getValues().size());

        Descriptors.Descriptor request = GrpcUserService.internal_static_net_devh_boot_grpc_example_GetUserRequest_descriptor;
        Descriptors.FieldDescriptor id = request.findFieldByName("id");
        // The id is set as a long, encoded to bytes, then parsed back against the same descriptor
        // to compare.
        byte[] bytes = DynamicMessage.newBuilder(request).setField(id, 42L).build().toByteArray();
        assertEquals(42L, DynamicMessage.parseFrom(request, bytes).getField(id));
        assertEquals("GetUserResponse", GrpcUserService.internal_static_net_devh_boot_grpc_example_GetUserResponse_descriptor.getName());
    }
}
